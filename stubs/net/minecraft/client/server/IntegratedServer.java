// Stand-in for the game's singleplayer server (stubs/): only what MelneTra uses.
package net.minecraft.client.server;

public class IntegratedServer {
    /** Whether the world is opened to LAN (set by the host). */
    public boolean published;

    public boolean isPublished() {
        return published;
    }
}
