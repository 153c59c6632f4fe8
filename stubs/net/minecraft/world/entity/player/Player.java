// Stand-in for the game's player (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    public final Inventory inventory = new Inventory();
    public final Abilities abilities = new Abilities();

    public Player() {
        eyeHeight = 1.62f;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }
}
