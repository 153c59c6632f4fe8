// Stand-in for the game's frame timing (stubs/): only what MelneTra uses.
package net.minecraft.client;

/** Partial tick of the current frame; the host sets it. */
public class DeltaTracker {
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
