// Stand-in for the game's living entity (stubs/): only what MelneTra uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class LivingEntity extends Entity {
    public float health = 20f;
    /**
     * These are plain fields here; in the game, maximum health and scale come from the entity's
     * attributes.
     */
    public float maxHealth = 20f;
    public float absorption;
    public float scale = 1f;
    public float yBodyRot;
    public int hurtTime;
    public final List<MobEffectInstance> activeEffects = new ArrayList<>();
    public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0f;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }
}
