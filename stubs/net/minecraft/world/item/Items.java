// Stand-in for the game's item registry (stubs/): only the items MelneTra uses.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Items {
    private Items() {
    }

    /**
     * Names here are fixed English text; in the game, item names come from translation keys.
     */
    public static final Item DIAMOND_SWORD = new Item("Diamond Sword", 1561);
    public static final Item ARROW = new Item("Arrow", 0);
    public static final Item TOTEM_OF_UNDYING = new Item("Totem of Undying", 0);
    public static final Item GOLDEN_APPLE = new Item("Golden Apple", 0);
    public static final Item ENDER_PEARL = new Item("Ender Pearl", 0);
    public static final Item DIAMOND_HELMET = equippable(new Item("Diamond Helmet", 363), "diamond");
    public static final Item DIAMOND_CHESTPLATE = equippable(new Item("Diamond Chestplate", 528), "diamond");
    public static final Item DIAMOND_LEGGINGS = equippable(new Item("Diamond Leggings", 495), "diamond");
    public static final Item DIAMOND_BOOTS = equippable(new Item("Diamond Boots", 429), "diamond");
    public static final Item ELYTRA = glider(equippable(new Item("Elytra", 432), "elytra"));
    public static final Item LAVA_BUCKET = new Item("Lava Bucket", 0);
    public static final Item TORCH = new BlockItem("Torch", new Block(new BlockState(14, new VoxelShape())));
    public static final Item SOUL_TORCH = new BlockItem("Soul Torch", new Block(new BlockState(10, new VoxelShape())));
    public static final Item COPPER_TORCH = new BlockItem("Copper Torch", new Block(new BlockState(14, new VoxelShape())));

    private static Item equippable(Item item, String asset) {
        item.components.put(DataComponents.EQUIPPABLE, new Equippable(Optional.of(Identifier.withDefaultNamespace(asset))));
        return item;
    }

    private static Item glider(Item item) {
        // The value is TRUE here; in the game the glider component holds Unit.
        item.components.put(DataComponents.GLIDER, Boolean.TRUE);
        return item;
    }
}
