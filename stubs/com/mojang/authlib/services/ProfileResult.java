// Stand-in for authlib's profile lookup result (stubs/): only what MelneTra uses.
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
