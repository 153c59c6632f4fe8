package de.melnetra.util;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** Input helpers shared by module settings, the overlays and the key bind editor. */
public final class InputUtil {

    private InputUtil() {
    }

    /** Display name of a keyboard keycode; {@code "None"} for -1. */
    public static String keyName(int key) {
        // GLFW_KEY_UNKNOWN is -1.
        if (key == GLFW.GLFW_KEY_UNKNOWN) return "None";
        try {
            String name = InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().getString();
            if (name == null || name.isBlank()) return "Key " + key;
            // Names are cut to 12 characters to fit compact labels.
            return name.length() > 12 ? name.substring(0, 12) : name;
        } catch (Exception ignored) {
            return "Key " + key; // keycode without a usable display name
        }
    }

    /** Whether the keyboard key is physically down. */
    public static boolean isKeyDown(int key) {
        // -1 is never reported as down.
        if (key == GLFW.GLFW_KEY_UNKNOWN) return false;
        try {
            // Any exception from the input lookup counts as not pressed.
            return InputConstants.isKeyDown(key);
        } catch (Exception ignored) {
            return false;
        }
    }
}
