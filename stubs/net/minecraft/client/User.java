// Stand-in for the game's session user (stubs/): only what MelneTra uses.
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;
    private final String accessToken;

    /**
     * The xuid and client id are ignored here, unlike the game's User, which keeps them.
     */
    public User(String name, UUID uuid, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
