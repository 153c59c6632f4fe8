// Stand-in for the game's online services bundle (stubs/): only what MelneTra uses.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
