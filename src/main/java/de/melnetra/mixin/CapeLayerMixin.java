/*
 * Intercepts the cape layer's submit at its start. When WaveyCapes.activeFor returns settings for
 * the render state, vanilla rendering is cancelled and WaveyCapeRenderer draws the cape instead;
 * otherwise vanilla proceeds untouched. The shadowed hasLayer reuses the layer's own equipment
 * check, both for wings and for a humanoid chest layer.
 */
package de.melnetra.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.modules.render.WaveyCapes;
import de.melnetra.render.WaveyCapeRenderer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders capes with the Wavey Capes renderer when it is active for the player — the settings
 * live in {@link WaveyCapes}.
 */
@Mixin(CapeLayer.class)
public abstract class CapeLayerMixin {
    @Shadow
    private boolean hasLayer(ItemStack stack, EquipmentClientInfo.LayerType layerType) {
        // This body never runs: Mixin binds the shadow to the target class's real hasLayer.
        throw new AssertionError();
    }

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void melnetra$waveyCape(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state, float yRot, float xRot, CallbackInfo ci) {
        WaveyCapes settings = WaveyCapes.activeFor(state);
        if (settings == null) return; // not active: vanilla rendering
        // Cancelling happens before the visibility checks, so once wavey capes are active vanilla
        // never draws the cape, even in the cases that return early below.
        ci.cancel();

        // No cape when invisible, hidden or missing.
        if (state.isInvisible || !state.showCape || state.skin.cape() == null) return;
        if (hasLayer(state.chestEquipment, EquipmentClientInfo.LayerType.WINGS)) return; // wings hide the cape

        // The mixin is not a RenderLayer at compile time, so this is cast through Object to reach
        // getParentModel. The result is then treated as the player model the cape attaches to.
        PlayerModel model = (PlayerModel) ((RenderLayer<?, ?>) (Object) this).getParentModel();
        // The HUMANOID flag reports whether the chest item has a humanoid equipment layer. The
        // cape texture path is safe to read here because the cape was checked for null above.
        WaveyCapeRenderer.submit(poseStack, collector, lightCoords, state, model,
                hasLayer(state.chestEquipment, EquipmentClientInfo.LayerType.HUMANOID),
                state.skin.cape().texturePath(), settings);
    }
}
