/*
 * Draws a suit cosmetic as an inflated player model over the player, both on the full body in
 * third person and on the local player's first-person arm. Each path asks the cosmetics backend
 * for a suit texture by player UUID and arm type, and draws nothing when no texture comes back.
 * Both paths share two lazily built models, one per arm type, held in static fields; the
 * first-person path resets and poses an arm of that shared model before drawing it.
 */
package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.MelneTra;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;

public class SuitLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * A 0.3 deformation grows every cube of the mesh so the suit sits just outside the skin.
     */
    private static final CubeDeformation INFLATE = new CubeDeformation(0.3f);

    /**
     * Built on first use and then reused for every player and for both the body and first-person
     * paths.
     */
    private static PlayerModel wide, slim;

    public SuitLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * Bakes a 64x64 inflated mesh for the requested arm type the first time, then returns the
     * cached instance.
     */
    private static PlayerModel model(boolean slimArms) {
        if (slimArms) {
            if (slim == null) {
                slim = new PlayerModel(LayerDefinition.create(
                                PlayerModel.createMesh(INFLATE, true), 64, 64).bakeRoot(), true);
            }
            return slim;
        }
        if (wide == null) {
            wide = new PlayerModel(LayerDefinition.create(
                            PlayerModel.createMesh(INFLATE, false), 64, 64).bakeRoot(), false);
        }
        return wide;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        // Skinless states are skipped because the arm type is read from the skin.
        if (state.isInvisible || state.isSpectator || state.skin == null) {
            return;
        }
        // The render state carries only an entity id, so the UUID for the cosmetic lookup is
        // fetched through the client level.
        UUID id = playerId(state);
        if (id == null) {
            return;
        }
        boolean slimArms = state.skin.model() == PlayerModelType.SLIM;
        Identifier texture = MelneTra.get().backend().cosmetics().suitTexture(id, slimArms);
        if (texture == null) {
            return;
        }
        // Inflated player model drawn over the body with the suit texture.
        collector.submitModel(model(slimArms), state, pose,
                RenderTypes.entityTranslucent(texture), light,
                LivingEntityRenderer.getOverlayCoords(state, 0f), 0);
    }

    /** Draws the suit over the local player's first-person arm. */
    public static void submitFirstPersonArm(PoseStack pose, SubmitNodeCollector collector,
                                            int light, boolean rightArm) {
        Minecraft mc = Minecraft.getInstance();
        MelneTra client = MelneTra.getOrNull();
        if (mc.player == null || client == null || client.backend() == null
                || mc.player.isInvisible()) {
            return;
        }
        boolean slimArms = mc.player.getSkin().model() == PlayerModelType.SLIM;
        Identifier texture = client.backend().cosmetics().suitTexture(mc.player.getUUID(), slimArms);
        if (texture == null) {
            return;
        }
        PlayerModel model = model(slimArms);
        ModelPart arm = rightArm ? model.rightArm : model.leftArm;
        // The model is shared, so pose left over from its last use is cleared before this arm is
        // set up.
        arm.resetPose();
        arm.visible = true;
        // Both arms get a slight opposite roll even though only one is drawn.
        model.leftArm.zRot = -0.1f;
        model.rightArm.zRot = 0.1f;
        collector.submitModelPart(arm, pose, RenderTypes.entityTranslucent(texture),
                light, OverlayTexture.NO_OVERLAY, null);
    }

    private static UUID playerId(AvatarRenderState state) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        // A missing backend or level, or an id that does not resolve to a Player, gives null and
        // the suit is not drawn.
        if (client == null || client.backend() == null || mc.level == null) {
            return null;
        }
        Entity entity = mc.level.getEntity(state.id);
        return entity instanceof Player player ? player.getUUID() : null;
    }
}
