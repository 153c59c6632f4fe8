// Stand-in for the game's social manager (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;

import net.minecraft.client.Minecraft;

public class PlayerSocialManager {
    private final FriendsService friendsService;

    public PlayerSocialManager(Minecraft minecraft, UserApiService userApiService, FriendsService friendsService,
            RemoteFriendListUpdateHandler friendListUpdateHandler) {
        this.friendsService = friendsService;
    }

    /** The friend list needs a friends service. */
    public boolean isFriendListEnabled() {
        return friendsService != null;
    }
}
