// Stand-in for the game's player head drawer (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    /** Draws the profile's skin face; the stand-in draws no textures. */
    public static void extractRenderState(GuiGraphicsExtractor graphics, ResolvableProfile profile, int x, int y, int size) {
    }
}
