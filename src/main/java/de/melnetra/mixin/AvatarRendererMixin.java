package de.melnetra.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;
import de.melnetra.modules.misc.Spotify;
import de.melnetra.modules.render.HideArmor;
import de.melnetra.render.AccessoriesLayer;
import de.melnetra.render.SuitLayer;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {
    /** The Spotify line to draw above the name tag, carried from render state extraction to submission. */
    private static final RenderStateDataKey<Component> SPOTIFY_ABOVE =
            RenderStateDataKey.create(() -> "melnetra:spotify_above");

    /**
     * Lift the name tag above the hat and halo cosmetics by raising its attachment point, and
     * prepare the Spotify line for the player.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("RETURN"))
    private void melnetra$liftNameTag(Avatar avatar, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        // HideArmor is applied before the name tag checks, so it also runs for players without a
        // tag.
        if (!(avatar instanceof Player player)) return;
        HideArmor.apply(player, state);
        if (state.nameTagAttachment == null) return;
        MelneTra client = MelneTra.getOrNull();
        if (client == null || client.backend() == null) return;
        CosmeticManager cosmetics = client.backend().cosmetics();
        // A hat cosmetic only counts when the head equipment slot is empty.
        boolean headSlotEmpty = state.headEquipment == null || state.headEquipment.isEmpty();
        boolean hat = cosmetics.has(player.getUUID(), "hat") && headSlotEmpty;
        boolean halo = cosmetics.has(player.getUUID(), "halo");
        float lift = hat ? AccessoriesLayer.hatHeight(cosmetics.cosmeticId(player.getUUID(), "hat")) : 0f;
        // The halo sits 4px above the hat, or 5px above the head without one.
        float pixels = halo ? (hat ? lift + 4f : 5f) : lift;
        if (pixels > 0f) {
            // Pixels become blocks (16 per block) scaled by the player. Example: a 3px hat plus
            // the halo gives 7px, and 7/16 is 0.4375 blocks at scale 1.
            state.nameTagAttachment = state.nameTagAttachment.add(0, pixels / 16f * player.getScale(), 0);
        }

        // The Spotify line takes the score line slot when it is free and not set to go above;
        // otherwise it is drawn above the tag in melnetra$spotifyAbove.
        state.setData(SPOTIFY_ABOVE, null);
        // Without a name tag there is neither a score slot nor a tag to draw above.
        if (state.nameTag == null) return;
        Component spotify = Spotify.line(player.getUUID(), state.distanceToCameraSq);
        if (spotify == null) return;
        // An existing score line is never overwritten; the Spotify line moves above the tag
        // instead.
        if (Spotify.above() || state.scoreText != null) state.setData(SPOTIFY_ABOVE, spotify);
        else state.scoreText = spotify;
    }

    /** Draw the Spotify line prepared by {@link #melnetra$liftNameTag} one line above the top line. */
    @Inject(method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("RETURN"))
    private void melnetra$spotifyAbove(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       CameraRenderState cameraState, CallbackInfo ci) {
        Component spotify = state.getData(SPOTIFY_ABOVE);
        if (spotify == null || state.nameTag == null || state.nameTagAttachment == null) return;
        float lineHeight = 0.25875f; // 9 * 0.025 * 1.15: one text line in world units
        poseStack.pushPose();
        // Two lines up when a score line sits above the name, otherwise one.
        poseStack.translate(0, lineHeight * (state.scoreText != null ? 2 : 1), 0);
        collector.submitNameTag(poseStack, state.nameTagAttachment,
                state.showExtraEars ? -10 : 0, spotify, !state.isDiscrete, state.lightCoords, cameraState);
        // Popping restores the pose so later submissions are not shifted.
        poseStack.popPose();
    }

    /** First-person arm: submit the suit sleeve for it as well. */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void melnetra$suitArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
                                  Identifier skinTexture, ModelPart arm, boolean sleeveVisible, CallbackInfo ci) {
        PlayerModel model = (PlayerModel) ((AvatarRenderer) (Object) this).getModel();
        // Identity comparison picks the side: only the model's own right arm counts as right.
        SuitLayer.submitFirstPersonArm(poseStack, submitNodeCollector, lightCoords, arm == model.rightArm);
    }
}
