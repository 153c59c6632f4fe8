// Stand-in for the game's chat-signing key manager (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer;

import java.nio.file.Path;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.User;

/** Holds what the keys would be fetched with; the empty manager (offline) has none. */
public class ProfileKeyPairManager {
    public static final ProfileKeyPairManager EMPTY_KEY_MANAGER = new ProfileKeyPairManager(null, null, null);

    public final UserApiService userApiService;
    public final User user;
    public final Path gameDirectory;

    private ProfileKeyPairManager(UserApiService userApiService, User user, Path gameDirectory) {
        this.userApiService = userApiService;
        this.user = user;
        this.gameDirectory = gameDirectory;
    }

    public static ProfileKeyPairManager create(UserApiService userApiService, User user, Path gameDirectory) {
        return new ProfileKeyPairManager(userApiService, user, gameDirectory);
    }
}
