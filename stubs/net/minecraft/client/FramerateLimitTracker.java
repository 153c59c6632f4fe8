// Stand-in for the game's frame-rate limit tracker (stubs/): only what MelneTra uses (the target of FramerateLimitTrackerMixin).
package net.minecraft.client;

public class FramerateLimitTracker {
}
