// Stand-in for the game's packed light helper (stubs/): only what MelneTra uses.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** Block light (0-15) in bits 4-7, sky light (0-15) in bits 20-23. */
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
