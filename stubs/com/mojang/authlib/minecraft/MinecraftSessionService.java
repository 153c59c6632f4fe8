// Stand-in for authlib's session service (stubs/): only what MelneTra uses.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.services.ProfileResult;

/** The stand-in reaches no session server: joining fails and no profile is found. */
public class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        throw new AuthenticationException("No session server is reachable from the stand-in");
    }

    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        return null;
    }
}
