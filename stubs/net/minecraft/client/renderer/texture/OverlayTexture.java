// Stand-in for the game's overlay texture (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates in the stand-in: the white flash level 0..15, 0 = no overlay. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
