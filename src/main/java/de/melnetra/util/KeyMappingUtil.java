package de.melnetra.util;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

/** Helpers for syncing key mappings with the physical keyboard state. */
public final class KeyMappingUtil {

    private KeyMappingUtil() {
    }

    /**
     * Whether the physical keyboard key bound to {@code mapping} is currently down; {@code false} for
     * unbound or non-keyboard bindings.
     */
    public static boolean isPhysicallyDown(KeyMapping mapping) {
        // Reads the current binding, not the default key.
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(mapping);
        // Mouse and other non-keyboard bindings are never reported as physically down.
        if (key == null || key.getType() != InputConstants.Type.KEYBOARD) {
            return false;
        }
        return InputUtil.isKeyDown(key.getValue());
    }

    /** Resets {@code mapping}'s pressed state to the physical keyboard state. */
    public static void restorePhysicalState(KeyMapping mapping) {
        // Sets the pressed flag to the live key state, clearing a stale press that no release
        // event will end.
        mapping.setDown(isPhysicallyDown(mapping));
    }
}
