// Stand-in for the game's KeyMapping: a named action bound to a key; presses are counted until
// consumed, and the mapping is down while its key is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    public enum Category { MOVEMENT, MISC }

    private final int keyCode;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.keyCode = keyCode;
    }

    public static void set(InputConstants.Key key, boolean down) {
        Minecraft mc = Minecraft.getInstance();
        mc.framerateLimitTracker.onInputReceived();
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (mapping.keyCode == key.getValue()) {
                mapping.down = down;
            }
        }
    }

    public static void click(InputConstants.Key key) {
        Minecraft mc = Minecraft.getInstance();
        mc.framerateLimitTracker.onInputReceived();
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (mapping.keyCode == key.getValue()) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }
}
