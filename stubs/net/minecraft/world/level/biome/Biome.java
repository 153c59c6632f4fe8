// Stand-in for the game's biome (stubs/): only what MelneTra uses (it is reached through a Holder's key).
package net.minecraft.world.level.biome;

public class Biome {
}
