// Stand-in for the game's Component: literal or translatable text, resolved through Language.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    String getString();

    MutableComponent copy();
}
