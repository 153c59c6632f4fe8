/*
 * Adds four fields to the item entity render state and implements ItemPhysicsData.State over them,
 * so physics values can be carried alongside the rest of the state. melnetra$setPhysics writes all
 * four together, and the getters only read them.
 */
package de.melnetra.mixin;

import de.melnetra.render.ItemPhysicsData;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Render-state carrier for item physics (active flag, lift, yaw, pitch). */
@Mixin(ItemEntityRenderState.class)
public abstract class ItemEntityRenderStateMixin implements ItemPhysicsData.State {
    /**
     * The fields default to false and 0 until melnetra$setPhysics is called.
     */
    @Unique private boolean melnetra$physics;
    @Unique private float melnetra$lift;
    @Unique private float melnetra$yaw;
    @Unique private float melnetra$pitch;

    @Override
    public void melnetra$setPhysics(boolean active, float lift, float yaw, float pitch) {
        // All four fields are overwritten on every call, so no value from an earlier call survives
        // a new one.
        this.melnetra$physics = active;
        this.melnetra$lift = lift;
        this.melnetra$yaw = yaw;
        this.melnetra$pitch = pitch;
    }

    @Override public boolean melnetra$physics() { return melnetra$physics; }
    @Override public float melnetra$lift() { return melnetra$lift; }
    @Override public float melnetra$yaw() { return melnetra$yaw; }
    @Override public float melnetra$pitch() { return melnetra$pitch; }
}
