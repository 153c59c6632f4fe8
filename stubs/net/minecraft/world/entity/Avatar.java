// Stand-in for the game's avatar (player-shaped entity) base (stubs/): only what MelneTra uses.
package net.minecraft.world.entity;

public abstract class Avatar extends LivingEntity {
}
