package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Renders player accessories (hat, halo, glasses) on the avatar head.
 * <p>
 * Which accessories a player wears comes from {@link CosmeticManager}.
 * <p>
 * Geometry is a small set of axis-aligned boxes painted in one flat color
 * on a single shared white UV pixel, so every accessory draws through the
 * one {@link RenderType}.
 */
public class AccessoriesLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Opaque white texture; quads UV-map the center of it. */
    public static final Identifier WHITE = MelneTra.id("textures/cosmetic/white.png");

    /** One model pixel in model units. */
    private static final float PX = 1f / 16f;

    /** Height of a hat's top above the head joint, in model pixels. */
    public static float hatHeight(String id) {
        // These heights must track the tallest piece each builder draws; the halo is placed from
        // them, so a taller hat needs a matching value here.
        if (flag(id) != null) return 12.5f;   // pole + waving flag
        if (CROWN.equals(id)) return 5.5f;
        if (WIZARD.equals(id)) return 16.5f;
        if (SANTA.equals(id)) return 10.5f;
        return 8f;
    }

    /** Halo height when worn over the given hat. */
    static float haloOverHat(String hatId) {
        // Example: over the default top hat the halo floats at 8 + 10.5 = 18.5 pixels, compared
        // with 11.5 on a bare head.
        return hatHeight(hatId) + 10.5f;
    }

    /**
     * Stripe colors (top to bottom, ARGB) for the built-in flag hats keyed by
     * cosmetic id - the single registration point for additional flags.
     */
    private static final Map<String, int[]> FLAGS = Map.of(
        "hat_flag_austria", new int[]{0xFFC8102E, 0xFFF4F4F4, 0xFFC8102E},
        "hat_flag_germany", new int[]{0xFF1B1B1B, 0xFFDD0000, 0xFFFFCC00});

    /** Gold crown with spikes and gems. */
    public static final String CROWN = "hat_crown";

    /** Leaning blue wizard cone with a glowing tip. */
    public static final String WIZARD = "hat_wizard";

    /** Santa's red-and-white hat with pom-pom. */
    public static final String SANTA = "hat_santa";

    // Palette (ARGB).
    private static final int GOLD = 0xFFF5C542;
    private static final int GOLD_DARK = 0xFFC8921E;
    private static final int VELVET = 0xFF8B0F22;
    private static final int WIZARD_BLUE = 0xFF2B2370;
    private static final int WIZARD_DARK = 0xFF1D1850;
    private static final int STAR = 0xFFFFD54A;
    private static final int SANTA_RED = 0xFFD62B3A;
    private static final int SANTA_RED_DARK = 0xFFB61F2E;
    private static final int FUR = 0xFFF5F5F7;
    private static final int FUR_SHADE = 0xFFD9DCE4;

    /** Stripe colors of a registered flag hat, or {@code null} if not one. */
    public static int[] flag(String cosmeticId) {
        return cosmeticId == null ? null : FLAGS.get(cosmeticId);
    }

    private static final int HAT = 0xFF17171C;
    private static final int HAT_BAND = 0xFF8B5CF6;
    private static final int HALO = 0xFFFFD54A;
    private static final int FRAME = 0xFF0E0E10;
    private static final int LENS = 0xFF1C1F2E;
    private static final int LENS_SHINE = 0xFF4A5170;

    // Flag hat pole.
    private static final int POLE = 0xFFD9D9DE;

    public AccessoriesLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yRot, float xRot) {
        // Nothing is drawn for invisible or spectating avatars, matching how the body itself is
        // hidden.
        if (state.isInvisible || state.isSpectator) return;

        UUID playerId = playerId(state);
        // No id when the client, its backend or the level is absent, or the state's entity is not
        // a player; the cosmetic lookups below need a UUID.
        if (playerId == null) return;

        CosmeticManager cosmetics = MelneTra.get().backend().cosmetics();
        boolean hat = cosmetics.has(playerId, "hat");
        boolean halo = cosmetics.has(playerId, "halo");
        boolean glasses = cosmetics.has(playerId, "glasses");
        if (!hat && !halo && !glasses) return;

        // Hat and glasses are skipped while real headgear is worn.
        boolean headCovered = state.headEquipment != null && !state.headEquipment.isEmpty();

        // Follow the model's head transform.
        pose.pushPose();
        // All boxes below are in head space, so they turn and nod with the head; the matching
        // popPose comes at the end of this method.
        getParentModel().head.translateAndRotate(pose);

        RenderType type = RenderTypes.entityCutout(WHITE);
        int light = packedLight;

        // Computed only when a hat is worn, so a player without one never triggers a cosmetic id
        // lookup.
        int[] flag = hat ? flag(cosmetics.cosmeticId(playerId, "hat")) : null;
        float time = state.ageInTicks;

        if (hat && !headCovered) {
            String hatId = cosmetics.cosmeticId(playerId, "hat");
            if (flag != null) {
                // The collector may run these builders later, so values are captured into
                // effectively final locals rather than read from state.
                collector.submitCustomGeometry(pose, type, (p, vc) -> flagHat(p, vc, light, flag, time));
            } else if (CROWN.equals(hatId)) {
                collector.submitCustomGeometry(pose, type, (p, vc) -> crown(p, vc, light, time));
            } else if (WIZARD.equals(hatId)) {
                collector.submitCustomGeometry(pose, type, (p, vc) -> wizardHat(p, vc, light, time));
            } else if (SANTA.equals(hatId)) {
                collector.submitCustomGeometry(pose, type, (p, vc) -> santaHat(p, vc, light, time));
            } else {
                collector.submitCustomGeometry(pose, type, (p, vc) -> topHat(p, vc, light));
            }
        }

        if (glasses && !headCovered) {
            // Pushed so the glasses offset does not also shift the halo.
            pose.pushPose();
            // Per-player vertical offset in half-pixel steps.
            pose.translate(0, cosmetics.offset(playerId, "glasses") * 0.5f * PX, 0);
            collector.submitCustomGeometry(pose, type, (p, vc) -> sunglasses(p, vc, light));
            pose.popPose();
        }

        if (halo) {
            float t = state.ageInTicks;
            pose.pushPose();
            // Sits above the head, or above the worn hat, bobbing gently.
            float hover = hat && !headCovered ? haloOverHat(cosmetics.cosmeticId(playerId, "hat")) : 11.5f;
            // The bob is a sine of ±0.6 pixels with a period of about 78.5 ticks (2π / 0.08). Y is
            // negated because model space points down.
            pose.translate(0, (-hover + Mth.sin(t * 0.08f) * 0.6f) * PX, 0);
            pose.rotateDegrees(Axis.XP, 8f);                 // halo is worn slightly tilted
            // Spins 1.5 degrees per tick, one full turn every 240 ticks.
            pose.rotateDegrees(Axis.YP, t * 1.5f);
            collector.submitCustomGeometry(pose, type, (p, vc) -> halo(p, vc));
            pose.popPose();
        }

        pose.popPose();
    }

    /* -- Builders. Coordinates are in model pixels, scaled to model units
       per vertex. ---------------------------------------------------------- */

    private static void topHat(PoseStack.Pose p, VertexConsumer vc, int light) {
        box(vc, p, -5.5f, -9f, -5.5f, 5.5f, -8.4f, 5.5f, HAT, light);         // brim
        box(vc, p, -3.6f, -10.4f, -3.6f, 3.6f, -9f, 3.6f, HAT_BAND, light);    // band
        box(vc, p, -3.5f, -15.5f, -3.5f, 3.5f, -10.4f, 3.5f, HAT, light);     // crown
    }

    /**
     * Flag hat: a top hat striped in the flag's colors, with a pole at one
     * corner carrying a small waving flag.
     */
    private static void flagHat(PoseStack.Pose p, VertexConsumer vc, int light, int[] stripes, float t) {
        // Only the first three stripe colors are read here and in the loops below, so every
        // registered flag needs at least three entries.
        int edge = darken(stripes[0], 0.82f);
        box(vc, p, -5.5f, -9f, -5.5f, 5.5f, -8.4f, 5.5f, edge, light);        // brim
        box(vc, p, -3.6f, -10.4f, -3.6f, 3.6f, -9f, 3.6f, darken(stripes[0], 0.6f), light); // band

        // Striped crown.
        float top = -15.5f;
        // Three equal stripes fill the crown from -15.5 down to its base at -10.4 (3 × 1.7 =
        // 5.1); changing the crown's base means changing it here too, or a gap or overlap
        // appears.
        float h = (-10.4f - top) / 3;
        for (int i = 0; i < 3; i++) {
            box(vc, p, -3.5f, top + i * h, -3.5f, 3.5f, top + (i + 1) * h, 3.5f, stripes[i], light);
        }

        float px = 2.6f;
        float pz = 2.6f;
        float poleTop = -20.2f;

        // Pole standing straight up from the hat's top, with a gold tip.
        box(vc, p, px - 0.2f, poleTop, pz - 0.2f, px + 0.2f, top, pz + 0.2f, POLE, light);
        box(vc, p, px - 0.35f, poleTop - 0.5f, pz - 0.35f, px + 0.35f, poleTop, pz + 0.35f, STAR, light);

        // Flag cloth in columns, waving more toward the free end.
        int sections = 6;
        float length = 3.6f;
        float stripeH = 0.72f;
        // Stripes hang downward from here in steps of 0.72, so the cloth spans -19.9 to about
        // -17.7, clear of the hat's top at -15.5.
        float fy = poleTop + 0.3f; // attachment, just under the tip ball
        float segment = length / sections;
        for (int c = 0; c < sections; c++) {
            float x0 = px + 0.2f + c * segment;
            float x1 = x0 + segment;
            // The amplitude grows linearly from 0.075 at the pole column (c = 0) to 0.45 at the
            // free end (c = 5), and the phase lag of 0.9 per column makes the wave travel outward.
            float wave = Mth.sin(t * 0.25f - c * 0.9f) * 0.45f * (c + 1f) / sections;
            for (int i = 0; i < 3; i++) {
                float y0 = fy + i * stripeH;
                box(vc, p, x0, y0, pz - 0.06f + wave, x1, y0 + stripeH, pz + 0.06f + wave, stripes[i], light);
            }
        }
    }

    /** Gold crown with spikes and gems. */
    private static void crown(PoseStack.Pose p, VertexConsumer vc, int light, float t) {
        float r = 4.6f;   // ring half-width in pixels
        float w = 0.6f;   // ring wall thickness
        float y0 = -8.4f; // ring bottom
        float y1 = -10.8f; // ring top; spikes rise above it

        // Ring: four wall boxes.
        box(vc, p, -r, y1, -r, r, y0, -r + w, GOLD, light);
        box(vc, p, -r, y1, r - w, r, y0, r, GOLD, light);
        box(vc, p, -r, y1, -r, -r + w, y0, r, GOLD, light);
        box(vc, p, r - w, y1, -r, r, y0, r, GOLD, light);
        box(vc, p, -r - 0.05f, y0 - 0.5f, -r - 0.05f, r + 0.05f, y0, r + 0.05f, GOLD_DARK, light); // base rim

        // Velvet lining inside the ring.
        box(vc, p, -r + w, -9.6f, -r + w, r - w, -8.5f, r - w, VELVET, light);

        // Spikes along each side; the middle ones are taller.
        float[] at = {-r + w / 2, 0, r - w / 2};
        for (float a : at) {
            for (float b : new float[]{-r + w / 2, r - w / 2}) {
                // a == 0 is an exact float test, and it only matches the middle entry of at, so
                // the middle spikes on each side come out taller.
                float h = a == 0 ? 2.6f : 1.8f;
                // Each pass draws one spike on the front or back wall and one mirrored onto the
                // left or right wall, giving three spikes per wall with the corners doubled.
                box(vc, p, a - 0.5f, y1 - h, b - 0.3f, a + 0.5f, y1, b + 0.3f, GOLD, light);
                box(vc, p, b - 0.3f, y1 - h, a - 0.5f, b + 0.3f, y1, a + 0.5f, GOLD, light);
            }
        }

        // Gems: ruby at the front (sparkles briefly every 60 ticks), blue on
        // the sides, green at the back.
        boolean sparkle = (t % 60f) < 4f;
        int ruby = sparkle ? 0xFFFF8A8A : 0xFFE0243A;
        box(vc, p, -0.7f, -10.1f, -r - 0.15f, 0.7f, -8.9f, -r, ruby, light);
        box(vc, p, -r - 0.15f, -10.0f, -0.6f, -r, -9.0f, 0.6f, 0xFF2563EB, light);
        box(vc, p, r, -10.0f, -0.6f, r + 0.15f, -9.0f, 0.6f, 0xFF2563EB, light);
        box(vc, p, -0.6f, -10.0f, r, 0.6f, -9.0f, r + 0.15f, 0xFF16A34A, light);
    }

    /** Wizard cone that leans and sways, with a glowing tip star. */
    private static void wizardHat(PoseStack.Pose p, VertexConsumer vc, int light, float t) {
        box(vc, p, -6.2f, -9f, -6.2f, 6.2f, -8.4f, 6.2f, WIZARD_DARK, light); // wide brim

        // The cone leans: each level shifts and the sway grows toward the tip.
        int levels = 8;
        float y = -9f;
        float sway = Mth.sin(t * 0.05f) * 0.35f;
        for (int i = 0; i < levels; i++) {
            // k runs from 0 at the brim to 1 at the top level; levels must stay above 1, or this
            // divides by zero.
            float k = (float) i / (levels - 1);
            float half = 4.0f - k * 3.4f;
            float h = 1.6f - k * 0.3f;
            // The lean is quadratic, so the top level is pushed back 3.2 pixels while the lower
            // levels barely move.
            float bend = k * k * 3.2f;    // backward lean
            float side = k * k * sway * 4f;
            // Level 0 is gold, forming the hat band; the levels above it alternate between two
            // blues.
            int color = (i == 0) ? STAR : (i % 2 == 0 ? WIZARD_BLUE : 0xFF302879);
            box(vc, p, -half + side, y - h, -half + bend, half + side, y, half + bend, color, light);
            y -= h;
        }

        // Scattered stars on the cloth.
        box(vc, p, -2.4f, -12.6f, -3.25f, -1.6f, -11.8f, -3.15f, STAR, light);
        box(vc, p, 1.0f, -14.8f, -2.2f, 1.6f, -14.2f, -2.1f, STAR, light);
        box(vc, p, -0.2f, -11.4f, -3.5f, 0.4f, -10.8f, -3.4f, 0xFFFFF3B0, light);
        box(vc, p, 3.3f, -11.5f, -0.4f, 3.45f, -10.9f, 0.2f, STAR, light);
        box(vc, p, -3.45f, -13.4f, 0.4f, -3.3f, -12.8f, 1.0f, STAR, light);

        // Star at the tip, rendered full-bright.
        float tipX = sway * 4f;
        float tipZ = 3.2f;
        // 0x00F000F0 is maximum packed block and sky light, so the tip renders at full brightness
        // regardless of world light.
        box(vc, p, tipX - 0.5f, y - 1.0f, tipZ - 0.5f, tipX + 0.5f, y, tipZ + 0.5f, STAR, 0x00F000F0);
    }

    /** Santa's hat: white fur brim, drooping red cone, pom-pom. */
    private static void santaHat(PoseStack.Pose p, VertexConsumer vc, int light, float t) {
        // Fur brim with a shaded band.
        box(vc, p, -4.8f, -9.9f, -4.8f, 4.8f, -7.7f, 4.8f, FUR, light);
        box(vc, p, -4.85f, -8.5f, -4.85f, 4.85f, -8.2f, 4.85f, FUR_SHADE, light);

        // Red cone, narrowing toward the tip and drooping to one side.
        int levels = 7;
        float y = -9.9f;
        float sway = Mth.sin(t * 0.06f) * 0.5f;
        float tipX = 0, tipZ = 0;
        for (int i = 0; i < levels; i++) {
            float k = (float) i / (levels - 1);
            float half = 4.2f - k * 3.3f;
            float h = 1.25f;
            float bend = k * k * (3.0f + sway * 2f); // falls over, grows toward tip
            float side = k * k * 1.6f;
            // Ends holding the offsets of the last level, where the tip piece and pom-pom attach.
            tipX = bend; tipZ = side;
            int color = (i % 2 == 0) ? SANTA_RED : SANTA_RED_DARK;
            box(vc, p, -half + bend, y - h, -half + side, half + bend, y, half + side, color, light);
            y -= h;
        }

        // Red tip piece and white pom-pom.
        float fx = tipX + 1.3f, fz = tipZ;
        box(vc, p, fx - 0.8f, y + 0.3f, fz - 0.8f, fx + 0.8f, y + 1.9f, fz + 0.8f, SANTA_RED, light);
        // The pom-pom takes on part of the sway, so it swings slightly more than the cone beneath
        // it.
        float px = fx + 0.9f + sway * 0.4f, py = y + 2.9f;
        box(vc, p, px - 1.15f, py - 1.15f, fz - 1.15f, px + 1.15f, py + 1.15f, fz + 1.15f, FUR, light);
    }

    /** ARGB color scaled toward black (keeps alpha). */
    private static int darken(int argb, float factor) {
        // factor must stay in [0, 1]; values above 1 could push a channel past 255 and corrupt the
        // neighboring channel.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static void sunglasses(PoseStack.Pose p, VertexConsumer vc, int light) {
        float z0 = -4.75f;
        // This sits in front of the head's outer skin layer, so the glasses do not z-fight with a
        // hat-layer skin.
        float z1 = -4.5f; // just outside the face plane (-4.0) + texture inflate

        box(vc, p, -4.6f, -4.9f, z0, 4.6f, -4.4f, z1, FRAME, light);          // bridge/top bar
        box(vc, p, -3.9f, -4.4f, z0, -0.6f, -2.4f, z1, LENS, light);          // left lens
        box(vc, p, 0.6f, -4.4f, z0, 3.9f, -2.4f, z1, LENS, light);            // right lens
        // The shine sits 0.02 in front of the lens so the two faces do not z-fight.
        box(vc, p, -3.6f, -4.2f, z0 - 0.02f, -2.8f, -3.6f, z0, LENS_SHINE, light); // shine
        box(vc, p, 0.9f, -4.2f, z0 - 0.02f, 1.7f, -3.6f, z0, LENS_SHINE, light);
        box(vc, p, -0.6f, -4.1f, z0, 0.6f, -3.6f, z1, FRAME, light);          // nose bridge

        // Temple arms along the sides of the head.
        box(vc, p, -4.75f, -4.9f, z1, -4.5f, -4.4f, 0.5f, FRAME, light);
        box(vc, p, 4.5f, -4.9f, z1, 4.75f, -4.4f, 0.5f, FRAME, light);
    }

    /**
     * A flat ring of 24 segments, each with bottom, top, outer and inner
     * faces.
     */
    private static void halo(PoseStack.Pose p, VertexConsumer vc) {
        int light = 0x00F000F0; // full-bright
        int segments = 24;
        float rOuter = 4.6f;
        float rInner = 3.7f;
        float half = 0.35f; // half thickness

        for (int i = 0; i < segments; i++) {
            // 24 segments step 15 degrees each, and the last one closes the ring at a full turn.
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);

            // Bottom and top faces (normals -y/+y).
            quad(vc, p, light, HALO, 0, -1, 0,
                c0 * rInner, -half, s0 * rInner, c0 * rOuter, -half, s0 * rOuter,
                c1 * rOuter, -half, s1 * rOuter, c1 * rInner, -half, s1 * rInner);
            quad(vc, p, light, HALO, 0, 1, 0,
                c0 * rInner, half, s0 * rInner, c1 * rInner, half, s1 * rInner,
                c1 * rOuter, half, s1 * rOuter, c0 * rOuter, half, s0 * rOuter);

            // Outer and inner faces (normals radial out/in).
            float cm = Mth.cos((a0 + a1) / 2), sm = Mth.sin((a0 + a1) / 2);
            quad(vc, p, light, HALO, cm, 0, sm,
                c0 * rOuter, -half, s0 * rOuter, c0 * rOuter, half, s0 * rOuter,
                c1 * rOuter, half, s1 * rOuter, c1 * rOuter, -half, s1 * rOuter);
            quad(vc, p, light, HALO, -cm, 0, -sm,
                c0 * rInner, -half, s0 * rInner, c1 * rInner, -half, s1 * rInner,
                c1 * rInner, half, s1 * rInner, c0 * rInner, half, s0 * rInner);
        }
    }

    /**
     * Box from two corners in model pixels, UV-mapped to the white pixel's
     * center so every face renders as flat {@code color}. Normals are axis
     * aligned so directional lighting still shades the volume.
     */
    static void box(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
                    float bx, float by, float bz, int color, int light) {
        // -y / +y
        quad(vc, p, light, color, 0, -1, 0, ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz);
        quad(vc, p, light, color, 0, 1, 0, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az);
        // -z / +z
        quad(vc, p, light, color, 0, 0, -1, ax, ay, az, ax, by, az, bx, by, az, bx, ay, az);
        quad(vc, p, light, color, 0, 0, 1, ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz);
        // -x / +x
        quad(vc, p, light, color, -1, 0, 0, ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az);
        quad(vc, p, light, color, 1, 0, 0, bx, ay, az, bx, by, az, bx, by, bz, bx, ay, bz);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light, int color,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vertex(vc, p, ax, ay, az, color, light, nx, ny, nz);
        vertex(vc, p, bx, by, bz, color, light, nx, ny, nz);
        vertex(vc, p, cx, cy, cz, color, light, nx, ny, nz);
        vertex(vc, p, dx, dy, dz, color, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               int color, int light, float nx, float ny, float nz) {
        // Pixel units become model units here, 1/16 each; builders never scale by themselves.
        vc.addVertex(p, x * PX, y * PX, z * PX)
            .setColor(color)
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(p, nx, ny, nz);
    }

    private static UUID playerId(AvatarRenderState state) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        // Returns null early during startup or outside a world, so submit draws nothing.
        if (client == null || client.backend() == null || mc.level == null) return null;
        return mc.level.getEntity(state.id) instanceof Player player ? player.getUUID() : null;
    }
}
