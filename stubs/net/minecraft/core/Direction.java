// Stand-in for the game's directions (stubs/): only what MelneTra uses.
package net.minecraft.core;

public final class Direction {
    private Direction() {
    }

    public enum Axis {
        X, Y, Z
    }
}
