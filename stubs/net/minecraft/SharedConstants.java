// Stand-in for the game's SharedConstants (stubs/): only what MelneTra uses.
package net.minecraft;

public class SharedConstants {
    /** The stand-in game is no released version; it speaks no real protocol. */
    private static final WorldVersion CURRENT = new WorldVersion("stand-in", 0);

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
