/*
 * Makes the name tag check answer yes for the local player when Own Nametag asks for it; any other
 * entity, or a false shouldForce, gets the vanilla decision.
 */
package de.melnetra.mixin;

import de.melnetra.modules.render.OwnNametag;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    /** Own Nametag: the local player's name tag is shown, which vanilla never does for the camera's own player. */
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("HEAD"), cancellable = true)
    private void melnetra$ownNametag(LivingEntity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at the head cancels the method, so vanilla's own checks never
        // run for that player.
        if (entity == Minecraft.getInstance().player && OwnNametag.shouldForce()) cir.setReturnValue(true);
    }
}
