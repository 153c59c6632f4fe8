// Stand-in for authlib's player profile (stubs/): only what MelneTra uses.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
