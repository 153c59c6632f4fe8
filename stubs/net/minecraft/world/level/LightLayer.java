// Stand-in for the game's light layers (stubs/): only what MelneTra uses.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
