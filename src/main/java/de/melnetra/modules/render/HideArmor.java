package de.melnetra.modules.render;

import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Hides armor pieces in the player model, per piece (helmet / chestplate /
 * leggings / boots), for the local player or others. Elytras stay visible.
 */
public class HideArmor extends de.melnetra.modules.Module {

    private final BooleanSetting helmet = add(new BooleanSetting("Helmet", "Hide helmets", true));
    private final BooleanSetting chestplate = add(new BooleanSetting("Chestplate", "Hide chestplates (elytras stay)", true));
    private final BooleanSetting leggings = add(new BooleanSetting("Leggings", "Hide leggings", true));
    private final BooleanSetting boots = add(new BooleanSetting("Boots", "Hide boots", true));
    private final ModeSetting players = add(new ModeSetting("Players", "Whose armor is hidden", "Only me", "Only me", "Everyone", "Everyone but me"));

    public HideArmor() {
        super("Hide Armor", "Hide armor pieces on players", Category.RENDER);
        INSTANCE = this;
    }

    private static HideArmor INSTANCE;

    /**
     * Strips the configured armor pieces from a humanoid render state.
     */
    public static void apply(Player player, HumanoidRenderState state) {
        // Read the static once so the checks below all use the same instance.
        HideArmor m = INSTANCE;
        if (m == null || !m.isEnabled()) return;
        boolean self = player == mc.player;
        // Only me skips everyone else; Everyone but me skips the local player; Everyone passes
        // both checks.
        if (m.players.is("Only me") && !self) return;
        if (m.players.is("Everyone but me") && self) return;
        // Each slot is emptied only in this render state, not in the player's inventory.
        if (m.helmet.get() && isArmor(state.headEquipment)) state.headEquipment = ItemStack.EMPTY;
        if (m.chestplate.get() && isArmor(state.chestEquipment)) state.chestEquipment = ItemStack.EMPTY;
        if (m.leggings.get() && isArmor(state.legsEquipment)) state.legsEquipment = ItemStack.EMPTY;
        if (m.boots.get() && isArmor(state.feetEquipment)) state.feetEquipment = ItemStack.EMPTY;
    }

    /** True for actual armor — equippable items with an asset id, but never
     *  gliders such as elytras. */
    private static boolean isArmor(ItemStack stack) {
        // Gliders are equippable in the chest slot too, so they are excluded before the equippable
        // check.
        if (stack.isEmpty() || stack.has(DataComponents.GLIDER)) return false;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Items with no asset id show no armor model, so they aren't treated as armor.
        return equippable != null && equippable.assetId().isPresent();
    }
}
