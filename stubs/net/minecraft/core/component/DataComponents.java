// Stand-in for the game's data component registry (stubs/): only what MelneTra uses.
package net.minecraft.core.component;

import net.minecraft.world.item.equipment.Equippable;

/**
 * GLIDER holds Boolean here; the game's holds Unit.
 */
public final class DataComponents {
    private DataComponents() {
    }

    /** Present (value TRUE) on items that let the wearer glide, such as elytras. */
    public static final DataComponentType<Boolean> GLIDER = new DataComponentType<>();
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>();
}
