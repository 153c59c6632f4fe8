// Stand-in for the game's friend list updater (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.services.FriendsService;

import net.minecraft.client.Minecraft;

/** Started and closed by the session; the stand-in fetches nothing while running. */
public class RemoteFriendListUpdateHandler implements AutoCloseable {
    public boolean running;

    public RemoteFriendListUpdateHandler(FriendsService friendsService, Minecraft minecraft) {
    }

    public void start() {
        running = true;
    }

    @Override
    public void close() {
        running = false;
    }
}
