// Stand-in for authlib's services discovery (stubs/): only what MelneTra uses.
package com.mojang.authlib.services;

import java.net.Proxy;

import com.mojang.authlib.minecraft.UserApiService;

/** The stand-in reaches no Minecraft services: the user API answers with empty properties. */
public class MinecraftServicesDiscoveryService {
    private MinecraftServicesDiscoveryService() {
    }

    public static MinecraftServicesDiscoveryService create(Proxy proxy, boolean production) {
        return new MinecraftServicesDiscoveryService();
    }

    public UserApiService createUserApiService(String accessToken) {
        return UserApiService.UserProperties::new;
    }

    public FriendsService createFriendsService(String accessToken) {
        return new FriendsService();
    }
}
