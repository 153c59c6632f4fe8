/*
 * Adds three fields to each dropped item entity and implements ItemPhysicsData.Entity over them.
 * This lets item physics code keep a tumble angle in degrees, a settle value and a nanosecond
 * timestamp on the entity itself.
 */
package de.melnetra.mixin;

import de.melnetra.render.ItemPhysicsData;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Per-entity state for dropped-item physics. */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin implements ItemPhysicsData.Entity {
    @Unique private float melnetra$tumble;
    @Unique private float melnetra$settle;
    @Unique private long melnetra$lastNanos;

    @Override public float melnetra$tumble() { return melnetra$tumble; }
    @Override public void melnetra$setTumble(float degrees) { this.melnetra$tumble = degrees; }
    @Override public float melnetra$settle() { return melnetra$settle; }
    @Override public void melnetra$setSettle(float settle) { this.melnetra$settle = settle; }
    @Override public long melnetra$lastNanos() { return melnetra$lastNanos; }
    @Override public void melnetra$setLastNanos(long nanos) { this.melnetra$lastNanos = nanos; }
}
