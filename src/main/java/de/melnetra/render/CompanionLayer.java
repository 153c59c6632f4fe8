package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.melnetra.MelneTra;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/** Draws a companion pet next to the player. Three behaviours:
 * "companion_mini_me" (shrunken skin clone, drawn only in previews),
 * "companion_eye" (floating eye beside the head), "companion_slime"
 * (little hopping slime). Rendered only while a companion is equipped. */
public class CompanionLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Model pixel to block scale (1/16).
     */
    private static final float PX = 1f / 16f;

    public static final String MINI_ME = "companion_mini_me";
    public static final String EYE_ORB = "companion_eye";
    public static final String SLIME = "companion_slime";

    /** Render states of previews; the mini-me is only drawn for these. */
    private static final Set<AvatarRenderState> PREVIEW =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void markPreview(AvatarRenderState s) { PREVIEW.add(s); }

    // Reused render state for the miniature skin clone.
    private final AvatarRenderState mini = new AvatarRenderState();

    private static final int SCLERA = 0xFFF4F1FA;
    private static final int SCLERA_DARK = 0xFFC9C2DA;
    private static final int IRIS = 0xFF8B5CF6;
    private static final int IRIS_LIGHT = 0xFFC4B5FD;
    private static final int PUPIL = 0xFF0B0B0E;
    private static final int SLIME_SHELL = 0x887DD957;
    private static final int SLIME_CORE = 0xFF4E9A3A;
    private static final int SLIME_EYE = 0xFF10240C;

    public CompanionLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        // Hidden and spectating players show no companion, just as in AuraLayer.
        if (state.isInvisible || state.isSpectator) return; // never betray a hidden/noclip spectator
        UUID id = playerId(state);
        if (id == null) return;
        String companion = MelneTra.get().backend().cosmetics().cosmeticId(id, "companion");
        // A player with no companion equipped gets an early return. Unknown ids fall through to
        // the default branch below.
        if (companion == null) return;
        float t = state.ageInTicks;
        switch (companion) {
            case MINI_ME -> {
                // The mini-me draws only for states registered with markPreview. In the world it
                // renders nothing.
                if (PREVIEW.contains(state)) miniMePreview(poseStack, collector, light, state, t);
            }
            case EYE_ORB -> eyeOrb(poseStack, collector, t);
            case SLIME -> slime(poseStack, collector, light, state, t);
            default -> { /* unknown companion: nothing to draw */ }
        }
    }

    /** Miniature skin clone standing beside the player, looking around. */
    private void miniMePreview(PoseStack poseStack, SubmitNodeCollector collector, int light,
                               AvatarRenderState state, float t) {
        AvatarRenderState s = mini;
        s.skin = state.skin;
        s.ageInTicks = t;
        s.bodyRot = 0f;
        s.yRot = Mth.sin(t * 0.03f) * 55f;     // look around
        s.xRot = Mth.sin(t * 0.05f + 1f) * 15f;
        s.walkAnimationPos = 0f;
        s.walkAnimationSpeed = 0f;
        s.isCrouching = false;

        float scale = 0.4f;
        // Position is expressed in the PARENT (player) space BEFORE the scale push,
        // so the 24px offset is divided by 16 by hand.
        // Hop: a short jump near the peak of the sine.
        boolean hop = Math.max(0f, Mth.sin(t * 0.12f)) > 0.97f;
        float hopPx = hop ? 1.5f : 0f;
        float x = -0.875f;                    // beside the player
        // With scale 0.4, the feet of the scaled model land on the parent's ground: (24 - 9.6) px
        // is 0.9 blocks.
        float y = (24f - 24f * scale - hopPx) * PX;
        float z = -0.125f;

        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.rotateDegrees(Axis.YP, -20f);
        poseStack.scale(scale, scale, scale);
        // This uses the previewed player's own skin texture.
        RenderType skinType = RenderTypes.entityTranslucent(state.skin.body().texturePath());
        collector.submitModel(getParentModel(), s, poseStack, skinType, light,
                LivingEntityRenderer.getOverlayCoords(state, 0f), 0);
        poseStack.popPose();
    }

    /** Floating eye orb beside the head, following the head rotation and blinking
     * from time to time. Plus two tiny sparks orbiting in a sine band around it.
     * Geometry in pixel coords. */
    private void eyeOrb(PoseStack poseStack, SubmitNodeCollector collector, float t) {
        ModelPart head = getParentModel().head;
        poseStack.pushPose();
        float bob = Mth.sin(t * 0.11f) * 1.0f;         // slow floating (px)
        // -0.6875 blocks is 11 px to the side, and -6 px puts the orb at head height.
        poseStack.translate(-0.6875f, (-6f + bob) * PX, 0f);
        // Follows the head's yaw/pitch with a slight rolling wobble.
        poseStack.rotate(new Quaternionf().rotationZYX(
                Mth.sin(t * 0.07f) * 0.08f, head.yRot, head.xRot));

        int fb = 0x00F000F0;
        RenderType pixel = RenderTypes.entityCutout(AccessoriesLayer.WHITE);
        collector.submitCustomGeometry(poseStack, pixel, (p, vc) -> {
            float h = 2.5f; // ORB HALF SIZE in pixels
            AccessoriesLayer.box(vc, p, -h, -h, -h, h, h, h, SCLERA, fb); // sclera
            AccessoriesLayer.box(vc, p, -h - 0.01f, -h - 0.01f, 0.8f,
                    h + 0.01f, h + 0.01f, h + 0.01f, SCLERA_DARK, fb);         // shaded back
            // The eye blinks for 4 of every 80 ticks, which is about 0.2 s every 4 s at 20 ticks
            // per second.
            float blink = (t % 80f) > 76f ? 0.3f : 1f;  // blink every ~4s
            // Each face layer sits a little further in front (-z) than the one before it, so iris,
            // ring, pupil and highlight do not z-fight.
            AccessoriesLayer.box(vc, p, -1.6f, -1.6f * blink, -h - 0.06f,
                    1.6f, 1.6f * blink, -h, IRIS, fb);                         // iris
            AccessoriesLayer.box(vc, p, -1.0f, -1.0f * blink, -h - 0.10f,
                    1.0f, 1.0f * blink, -h - 0.06f, IRIS_LIGHT, fb);           // glowing ring
            AccessoriesLayer.box(vc, p, -0.6f, -0.6f * blink, -h - 0.14f,
                    0.6f, 0.6f * blink, -h - 0.10f, PUPIL, fb);                // pupil
            AccessoriesLayer.box(vc, p, 0.5f, -1.3f, -h - 0.16f,
                    1.0f, -0.8f, -h - 0.12f, 0xFFFFFFFF, fb);                  // highlight
        });
        poseStack.popPose();

        // Two tiny sparks on a sine band around the orb, in a separate push
        // without the head rotation.
        poseStack.pushPose();
        // Same anchor as the orb, without the head rotation, so the sparks orbit in world-facing
        // space.
        poseStack.translate(-0.6875f, (-6f + bob) * PX, 0f);
        collector.submitCustomGeometry(poseStack, pixel, (p, vc) -> {
            for (int i = 0; i < 2; i++) {
                float ang = t * 0.12f + i * Mth.PI;
                float x = Mth.cos(ang) * 4.2f;
                float z = Mth.sin(ang) * 4.2f;
                float y = Mth.sin(ang * 2f) * 1.2f;
                AccessoriesLayer.box(vc, p, x - 0.35f, y - 0.35f, z - 0.35f,
                        x + 0.35f, y + 0.35f, z + 0.35f, IRIS_LIGHT, fb);      // 0.7px speck
            }
        });
        poseStack.popPose();
    }

    /** "Little slime" companion: hops beside the player's feet, driven by
     * FlapClock; squashed on the ground, stretched in the air. */
    private void slime(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float t) {
        // FlapClock keeps its per-entity phase under state.id. Walk speed is clamped to [0,1]
        // before being passed in.
        FlapClock.State clock = FlapClock.advance(state.id, 1, t,
                Mth.clamp(state.walkAnimationSpeed, 0f, 1f), 0.16f, 0.14f);
        float speed = clock.moving, u = clock.phase;
        // Bouncing: volume roughly preserved (1/sqrt(squash) = stretch).
        float up = Math.max(0f, Mth.sin(u));
        float squashY = 1f - (1f - up) * 0.18f;       // 0.82 on the ground -> 1.0 at the top
        // Horizontal stretch is 1/sqrt(squashY), so width times width times height stays near 1.
        // At 0.82 the stretch is about 1.104.
        float stretch = 1f / Mth.sqrt(squashY);
        // Jump height is 3 px when idle and up to 5 px at full walk speed.
        float jumpPx = up * (3f + speed * 2f);        // higher jumps while moving

        poseStack.pushPose();
        // Beside the player, ground level = player feet plane (y=24px).
        poseStack.translate(-0.75f, (24f - jumpPx) * PX, 0.1875f);
        // The scale is applied after the translate, so the squash is anchored at the slime's base.
        poseStack.scale(stretch, squashY, stretch);
        // Opaque core and face, lit by the world light.
        final float s = 3f;
        // Core and face use entityCutout and the shell uses entityTranslucent, so they go to two
        // separate batches.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(AccessoriesLayer.WHITE),
                (p, vc) -> {
            AccessoriesLayer.box(vc, p, -1.8f, -4.2f, -1.8f, 1.8f, -0.6f,
                    1.8f, SLIME_CORE, light);
            // The eyes and mouth sit just in front of the shell's front face at z = -s.
            AccessoriesLayer.box(vc, p, -2.0f, -4.6f, -s - 0.05f,
                    -0.9f, -3.5f, -s, SLIME_EYE, light);                       // left eye
            AccessoriesLayer.box(vc, p, 0.9f, -4.6f, -s - 0.05f,
                    2.0f, -3.5f, -s, SLIME_EYE, light);                        // right eye
            AccessoriesLayer.box(vc, p, -0.5f, -2.3f, -s - 0.05f,
                    0.5f, -1.8f, -s, SLIME_EYE, light);                        // mouth
        });
        // Slightly translucent shell around the green core.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(AccessoriesLayer.WHITE),
                (p, vc) -> AccessoriesLayer.box(vc, p, -s, -s * 2f, -s, s, 0f, s, SLIME_SHELL, light));
        poseStack.popPose();
    }

    private static UUID playerId(AvatarRenderState state) {
        MelneTra c = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        if (c == null || c.backend() == null || mc.level == null) return null;
        Entity e = mc.level.getEntity(state.id);
        return (e instanceof Player pl) ? pl.getUUID() : null;
    }
}
