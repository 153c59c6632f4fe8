// Stand-in for the game's avatar (player-like) renderer (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Unlike the game's player renderer, only the cape layer is added, and renderHand ignores
 * sleeveVisible and draws the given arm as is.
 */
public class AvatarRenderer<A extends Avatar> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(0f), slim), 64, 64).bakeRoot(), slim));
        layers.add(new CapeLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(A avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.id = avatar.getId();
        state.isSpectator = avatar.isSpectator();
        state.headEquipment = avatar.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = avatar.getItemBySlot(EquipmentSlot.CHEST);
        state.legsEquipment = avatar.getItemBySlot(EquipmentSlot.LEGS);
        state.feetEquipment = avatar.getItemBySlot(EquipmentSlot.FEET);
        if (avatar instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
            // The stand-in has no skin customisation options: every model part is shown.
            state.showHat = state.showJacket = state.showLeftSleeve = state.showRightSleeve = true;
            state.showLeftPants = state.showRightPants = state.showCape = true;
        }
    }

    /** The name tag, and the score line one text line (9 * 0.025 * 1.15 blocks) above it when there is one. */
    public void submitNameDisplay(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                  CameraRenderState camera) {
        if (state.nameTag == null || state.nameTagAttachment == null) return;
        int offsetY = state.showExtraEars ? -10 : 0;
        collector.submitNameTag(poseStack, state.nameTagAttachment, offsetY, state.nameTag, !state.isDiscrete,
                state.lightCoords, camera);
        if (state.scoreText != null) {
            poseStack.pushPose();
            poseStack.translate(0f, 0.25875f, 0f);
            collector.submitNameTag(poseStack, state.nameTagAttachment, offsetY, state.scoreText, !state.isDiscrete,
                    state.lightCoords, camera);
            poseStack.popPose();
        }
    }

    /** One first-person arm with the skin texture. */
    public void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, Identifier skinTexture,
                           ModelPart arm, boolean sleeveVisible) {
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skinTexture), lightCoords,
                OverlayTexture.NO_OVERLAY, null);
    }
}
