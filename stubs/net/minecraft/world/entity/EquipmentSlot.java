// Stand-in for the game's equipment slots (stubs/): only what MelneTra uses.
package net.minecraft.world.entity;

/**
 * Lacks the game's BODY and SADDLE slots.
 */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
