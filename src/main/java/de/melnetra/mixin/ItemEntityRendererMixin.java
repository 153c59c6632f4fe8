package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.modules.render.ItemPhysics;
import de.melnetra.render.ItemPhysicsData;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item Physics: the physics values are written onto the render state when it is extracted, and
 * the item submission poses the item with them instead of the vanilla bob and spin.
 */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemEntityRendererMixin {
    /**
     * At RETURN, so vanilla has filled the state before update adds the physics values to that
     * same state object.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V",
            at = @At("RETURN"))
    private void melnetra$physics(ItemEntity entity, ItemEntityRenderState state, float partialTick, CallbackInfo ci) {
        // Runs on every extraction, so the state carries values for this frame's partialTick.
        ItemPhysics.update(entity, state);
    }

    /** The lift replaces the bob and ground offset of submit's translate. */
    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"))
    private void melnetra$lift(PoseStack poseStack, float x, float y, float z, Operation<Void> original,
                               @Local(argsOnly = true) ItemEntityRenderState state) {
        // The render state must implement ItemPhysicsData.State, or this cast throws
        // ClassCastException.
        ItemPhysicsData.State physics = (ItemPhysicsData.State) state;
        // Every translate call in submit is wrapped. Only y is replaced; x and z keep vanilla's
        // values, and with physics off for this item the vanilla y stays.
        original.call(poseStack, x, physics.melnetra$physics() ? physics.melnetra$lift() : y, z);
    }

    /** The yaw, then the tumble pitch, replace the spin of submit's rotation. */
    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotate(Lorg/joml/Quaternionf;)V"))
    private void melnetra$tumble(PoseStack poseStack, Quaternionf rotation, Operation<Void> original,
                                 @Local(argsOnly = true) ItemEntityRenderState state) {
        ItemPhysicsData.State physics = (ItemPhysicsData.State) state;
        // rotationYXZ applies the yaw about Y, then the pitch about X, with no roll; a new
        // quaternion each call, and vanilla's spin is dropped whenever physics is on.
        original.call(poseStack, physics.melnetra$physics()
                ? new Quaternionf().rotationYXZ(physics.melnetra$yaw(), physics.melnetra$pitch(), 0f) : rotation);
    }
}
