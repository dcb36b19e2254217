// Stand-in for the game's Font: a monospaced font, 6 GUI pixels a character.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }
}
