// Stand-in for the game's dropped item entity (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    /** Random phase of the bobbing animation, fixed per entity. */
    public final float bobOffs = (float) (Math.random() * Math.PI * 2);
    public ItemStack item;

    public ItemEntity(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
