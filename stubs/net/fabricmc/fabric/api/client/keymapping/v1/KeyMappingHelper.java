// Stand-in for Fabric API's key mapping helper (stubs/): only what MelneTra uses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** The key the mapping is currently bound to (not its default). */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.key;
    }
}
