// Stand-in for the game's item (stubs/): only what MelneTra uses. Items are compared by identity.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public class Item {
    public final String name;
    /** 0 for items that take no damage. */
    public final int maxDamage;
    /** Components every new stack of this item starts with. */
    public final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public Item(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
    }
}
