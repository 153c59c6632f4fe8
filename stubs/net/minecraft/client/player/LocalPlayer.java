// Stand-in for the game's local player (stubs/): only what MelneTra uses.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;

public class LocalPlayer extends AbstractClientPlayer {
    /** Closing a container closes the screen showing it. */
    public void closeContainer() {
        // This only closes the screen; the game's player also tells the server the container was
        // closed.
        Minecraft.getInstance().gui.setScreen(null);
    }
}
