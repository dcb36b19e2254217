// Stand-in for the game's InputConstants: key names to GLFW key codes for the keys used here.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            KEYS.put("key.keyboard." + c, (int) Character.toUpperCase(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            KEYS.put("key.keyboard." + c, (int) c);
        }
        KEYS.put("key.keyboard.space", 32);
        KEYS.put("key.keyboard.escape", 256);
        KEYS.put("key.keyboard.enter", 257);
        KEYS.put("key.keyboard.tab", 258);
        KEYS.put("key.keyboard.backspace", 259);
        KEYS.put("key.keyboard.right", 262);
        KEYS.put("key.keyboard.left", 263);
        KEYS.put("key.keyboard.down", 264);
        KEYS.put("key.keyboard.up", 265);
    }

    private InputConstants() {
    }

    /** A key by name (key.keyboard.x) or by its number. */
    public static Key getKey(String name) {
        if (name.matches("\\d+")) {
            return new Key(name, Integer.parseInt(name));
        }
        Integer code = KEYS.get(name);
        // Only a to z, 0 to 9 and the nine named keys resolve in this stub; the game also knows
        // names such as key.keyboard.left.shift, which throw here.
        if (code == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return new Key(name, code);
    }

    public record Key(String name, int value) {
        public int getValue() {
            return value;
        }
    }
}
