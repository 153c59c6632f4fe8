/*
 * Adjusts two EntityRenderer results after vanilla computes them. A player's name tag gets a badge
 * prefix when Badge shows one for that UUID. The block light level for any entity is raised to the
 * dynamic light level at that position when the dynamic light is brighter.
 */
package de.melnetra.mixin;

import de.melnetra.backend.Badge;
import de.melnetra.modules.render.DynamicLights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    /** In-world badge next to player name tags. */
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void melnetra$badge(Entity entity, CallbackInfoReturnable<Component> cir) {
        // Non-player entities keep vanilla's name tag.
        if (!(entity instanceof Player player)) return;
        // A null name tag means no tag is drawn, so no badge is added.
        if (cir.getReturnValue() == null || !Badge.shows(player.getUUID())) return;
        cir.setReturnValue(Badge.prefix(player.getUUID(), cir.getReturnValue()));
    }

    /** Dynamic Lights: raise the block light level at the position when a dynamic light there is brighter. */
    @Inject(method = "getBlockLightLevel", at = @At("RETURN"), cancellable = true)
    private void melnetra$dynamicLight(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int dynamic = DynamicLights.lightAt(pos);
        // Keeping the larger value means dynamic lights only ever brighten. For example, vanilla 7
        // and dynamic 12 gives 12, while vanilla 14 and dynamic 12 keeps 14.
        if (dynamic > cir.getReturnValueI()) cir.setReturnValue(dynamic);
    }
}
