// Stand-in for the game's player abilities (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
