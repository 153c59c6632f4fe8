package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

/**
 * Wings on the player's back, flapping with walking or gliding. The dragon
 * wings have their own renderer; all other wings are two textured segments
 * per side, attached to the parent model's body.
 */
public class WingsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final float PX = 1.0f / 16.0f;
    /** Inner and outer segment lengths in pixels. */
    private static final float INNER = 8.0f;
    private static final float OUTER = 9.0f;
    /** Wing height in pixels, and how much of it sits above the pivot. */
    private static final float HEIGHT = 16.0f;
    private static final float ABOVE = 7.0f;

    /** Cosmetic ids with special handling. */
    private static final String DRAGON = "wings_dragon";
    private static final String EYWINGS = "wings_melnetra";

    public WingsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        if (state.isInvisible || state.isSpectator) return;
        // An equipped elytra takes the back slot.
        if (state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA)) return;
        Player player = playerFor(state);
        if (player == null) return;
        CosmeticManager cosmetics = MelneTra.get().backend().cosmetics();

        // The dragon wings have their own renderer.
        if (DRAGON.equals(cosmetics.cosmeticId(player.getUUID(), "wings"))) {
            DragonWings.submit(pose, collector, light, state, getParentModel().body);
            return;
        }

        Identifier texture = cosmetics.wingsTexture(player.getUUID());
        if (texture == null) return;
        // The melnetra wings are always drawn at full brightness.
        if (EYWINGS.equals(cosmetics.cosmeticId(player.getUUID(), "wings"))) light = 15 << 20 | 15 << 4;

        // While gliding, no walking speed is passed in, so the wings beat on a steady clock. On
        // the ground the flap follows walk speed, clamped to 0..1.
        FlapClock.State clock = state.isFallFlying
                ? FlapClock.advance(state.id, 0, state.ageInTicks, 0f, 0.1f, 0f)
                : FlapClock.advance(state.id, 0, state.ageInTicks,
                        Mth.clamp(state.walkAnimationSpeed, 0f, 1f), 0.07f, 0.07f);
        float movement = clock.moving;
        float flap = Mth.sin(clock.phase);
        // Gliding spreads the wings wide, crouching folds them in; otherwise
        // they flap harder the faster the player moves.
        float open;
        float fold;
        if (state.isFallFlying) {
            open = 78.0f + flap * 3.0f;
            fold = 4.0f;
        } else if (state.isCrouching) {
            open = 14.0f + flap * 2.0f;
            fold = 28.0f;
        } else {
            open = 26.0f + flap * (7.0f + 6.0f * movement);
            // The fold lags the body flap by 0.7 rad, so the outer segment trails the inner one.
            fold = 16.0f + Mth.sin(clock.phase - 0.7f) * (8.0f + 4.0f * movement);
        }
        // Wings tilt back, less so while gliding.
        float tilt = state.isFallFlying ? 4.0f : 16.0f;

        // Attach to the body part.
        pose.pushPose();
        getParentModel().body.translateAndRotate(pose);
        // side is -1 or +1. It mirrors the offset, the rotations and the segment direction for the
        // two wings.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Each wing root sits 1.5 pixels off centre, 2 pixels down and about 2.6 pixels behind
            // the body pivot.
            pose.translate(side * 1.5f * PX, 0.125f, 0.1625f);
            pose.rotateDegrees(Axis.YP, -side * open);
            pose.rotateDegrees(Axis.ZP, -side * tilt);
            // Inner segment, UV 0-0.25.
            drawSegment(pose, collector, texture, light, side, INNER, 0f, 0.25f);
            // Outer segment bends back from the inner segment's end.
            pose.translate(side * INNER * PX, 0f, 0f);
            pose.rotateDegrees(Axis.YP, -side * fold);
            drawSegment(pose, collector, texture, light, side, OUTER, 0.25f, 0.5f);
            pose.popPose();
        }
        pose.popPose();
    }

    private static void drawSegment(PoseStack pose, SubmitNodeCollector collector, Identifier texture,
                                    int light, int side, float length, float u0, float u1) {
        // The segment extends towards side, and 7 of its 16 pixels of height sit above the pivot.
        float x0 = 0f, x1 = side * length * PX;
        float yTop = -ABOVE * PX, yBottom = (HEIGHT - ABOVE) * PX;
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (p, vc) -> {
            // One quad per face, wound so that each faces its own side.
            quad(vc, p, x0, x1, yTop, yBottom, u0, u1, light, 0f, 0f, 1f, side > 0);
            quad(vc, p, x0, x1, yTop, yBottom, u0, u1, light, 0f, 0f, -1f, side < 0);
        });
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, float x0, float x1, float y0, float y1,
                             float u0, float u1, int light, float nx, float ny, float nz, boolean clockwise) {
        if (clockwise) {
            vertex(vc, p, x0, y0, u0, 0f, light, nx, ny, nz);
            vertex(vc, p, x0, y1, u0, 1f, light, nx, ny, nz);
            vertex(vc, p, x1, y1, u1, 1f, light, nx, ny, nz);
            vertex(vc, p, x1, y0, u1, 0f, light, nx, ny, nz);
        } else {
            vertex(vc, p, x0, y0, u0, 0f, light, nx, ny, nz);
            vertex(vc, p, x1, y0, u1, 0f, light, nx, ny, nz);
            vertex(vc, p, x1, y1, u1, 1f, light, nx, ny, nz);
            vertex(vc, p, x0, y1, u0, 1f, light, nx, ny, nz);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float u, float v,
                               int light, float nx, float ny, float nz) {
        vc.addVertex(p, x, y, 0f)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }

    /**
     * Returns null until the client, backend and level exist, and for entities that are not
     * players.
     */
    private static Player playerFor(AvatarRenderState state) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        if (client == null || client.backend() == null || mc.level == null) return null;
        Entity entity = mc.level.getEntity(state.id);
        return entity instanceof Player player ? player : null;
    }
}
