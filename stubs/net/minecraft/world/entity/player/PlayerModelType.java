// Stand-in for the game's player model types (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
