// Stand-in for the game's input constants (stubs/): only what MelneTra uses.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/** Keys are USB-HID usage ids, mouse buttons 1 = left, 2 = middle, 3 = right. */
public final class InputConstants {
    /** Keyboard keys currently held down; the host adds and removes them. */
    public static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /**
     * Reads only the host's HELD_KEYS set and takes no window, whereas the game asks GLFW whether
     * a key is down in a given window.
     */
    public static boolean isKeyDown(int key) {
        return HELD_KEYS.contains(key);
    }

    public enum Type {
        KEYBOARD,
        MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.literal(type == Type.MOUSE ? mouseName(value) : keyName(value));
        }

        private static String mouseName(int button) {
            return switch (button) {
                case 1 -> "Left Button";
                case 2 -> "Middle Button";
                case 3 -> "Right Button";
                default -> "Button " + button;
            };
        }

        private static final String PUNCTUATION = "-=[]\\#;'`,./";

        /**
         * Names here are fixed English strings built from the id, e.g. 4 gives "A" and 58 gives
         * "F1"; the game keys on GLFW codes and shows translated names.
         */
        private static String keyName(int key) {
            if (key >= 4 && key <= 29) return String.valueOf((char) ('A' + key - 4));
            if (key >= 30 && key <= 38) return String.valueOf((char) ('1' + key - 30));
            if (key == 39) return "0";
            if (key >= 45 && key <= 56) return String.valueOf(PUNCTUATION.charAt(key - 45));
            if (key >= 58 && key <= 69) return "F" + (key - 57);
            return switch (key) {
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                case 57 -> "Caps Lock";
                case 76 -> "Delete";
                case 79 -> "Right";
                case 80 -> "Left";
                case 81 -> "Down";
                case 82 -> "Up";
                case 88 -> "Keypad Enter";
                case 224 -> "Left Control";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                case 228 -> "Right Control";
                case 229 -> "Right Shift";
                case 230 -> "Right Alt";
                default -> "Key " + key;
            };
        }
    }
}
