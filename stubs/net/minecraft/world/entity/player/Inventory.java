// Stand-in for the game's player inventory (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** 41 slots: 36 main (0-8 hotbar), 36-39 armour, 40 offhand; all empty at first. */
public class Inventory {
    public final ItemStack[] items = new ItemStack[41];

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }
}
