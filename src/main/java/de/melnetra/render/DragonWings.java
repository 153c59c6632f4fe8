package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * A pair of vertex-coloured dragon wings drawn on the avatar's back. Each
 * wing is split into two parts spanning along +X:
 *
 * <ul>
 *   <li>an <b>arm</b> (shoulder bone, its membrane and the shoulder joint)
 *       hinged at the shoulder; and</li>
 *   <li>a <b>hand</b> (membrane, three finger spars, the outer bone rods,
 *       the wrist joint and two claws) hinged at the end of the arm.</li>
 * </ul>
 *
 * Both hinges follow a {@link FlapClock} phase; the wrist lags the shoulder.
 * Membranes are fanned from a hub (colour {@code MEMBRANE_ROOT}) out to a
 * rim (colour {@code MEMBRANE_EDGE}).
 */
final class DragonWings {
    /**
     * Model units are pixels; 1/16 of a block scales them to world units in vertex().
     */
    private static final float PX = 0.0625F;

    private static final int BONE = 0xFF27222F;
    private static final int JOINT = 0xFF3E3549;
    private static final int SPAR = 0xFF2F2839;
    private static final int CLAW = 0xFFD6CCE2;
    private static final int MEMBRANE_ROOT = 0xFF110C17;
    private static final int MEMBRANE_EDGE = 0xFF3B1F57;

    /** Arm bone length, px along +X. */
    private static final float ARM = 9.0F;
    /** Hand bone length, px along its own local +X. */
    private static final float HAND = 14.0F;
    /** Membrane rims as (x, y) px in the arm's and the hand's frame. */
    private static final float[][] ARM_RIM = {{0, 0}, {0, 9}, {2.5F, 11.5F}, {4.5F, 10}, {6.5F, 13}, {8, 10.5F}, {9, 12}};
    /**
     * Rims run in order; fan() draws one triangle per adjacent pair, so each array needs at least
     * two points, and reordering them twists the membrane.
     */
    private static final float[][] HAND_RIM = {{0, 12}, {3.5F, 9.5F}, {6, 12.5F}, {7.8F, 8.5F}, {11, 8}, {11.5F, 3.5F}, {14, 0}};
    /** Finger spar tips (indices into {@link #HAND_RIM}). */
    private static final int[] FINGERS = {0, 2, 4};

    private DragonWings() {
    }

    /**
     * Only the pose pushed here is popped again, so the caller's PoseStack leaves with the depth
     * it came in with.
     */
    static void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, ModelPart body) {
        // The flap phase comes from FlapClock: on the ground it speeds up
        // with the smoothed walk speed, while gliding it runs at a faster
        // fixed rate. The wrist ("lag") trails the shoulder by 0.9 rad.
        FlapClock.State clock = state.isFallFlying
                ? FlapClock.advance(state.id, 0, state.ageInTicks, 0.0F, 0.11F, 0.0F)
                : FlapClock.advance(state.id, 0, state.ageInTicks,
                        Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F), 0.055F, 0.060F);
        float moving = clock.moving;
        // flap and lag both lie in [-1, 1], so every angle below stays within its base plus or
        // minus its amplitude.
        float flap = Mth.sin(clock.phase);
        float lag = Mth.sin(clock.phase - 0.9F);
        float open;
        float tilt;
        float fold;
        float droop;
        if (state.isFallFlying) {
            open = 82.0F + flap * 3.0F;
            tilt = 2.0F + flap * 16.0F;
            fold = 8.0F + lag * 10.0F;
            droop = lag * 8.0F;
        } else if (state.isCrouching) {
            open = 12.0F + flap * 1.5F;
            tilt = -4.0F;
            fold = 34.0F;
            droop = 6.0F;
        } else {
            // With moving at 1 the open angle swings 24 ± 12 degrees; standing still it swings
            // only 24 ± 5.
            open = 24.0F + flap * (5.0F + moving * 7.0F);
            tilt = 12.0F + flap * (6.0F + moving * 5.0F);
            fold = 26.0F - lag * (8.0F + moving * 6.0F);
            droop = lag * (4.0F + moving * 3.0F);
        }

        // A plain white texture sampled at one texel leaves each vertex's own colour as the
        // visible colour.
        RenderType type = RenderTypes.entityCutout(AccessoriesLayer.WHITE);
        pose.pushPose();
        body.translateAndRotate(pose);
        for (int side = -1; side <= 1; side += 2) {
            // A copy the lambdas can capture; the loop variable itself is not effectively final.
            int s = side;
            pose.pushPose();
            // Shoulder: just beside the spine, on the avatar's back.
            pose.translate(side * 1.5F * PX, 0.0625F, 0.1625F);
            // YP swings the wing open, ZP tilts it up or down.
            pose.rotateDegrees(Axis.YP, -side * open);
            // Rotation signs are flipped by side so the two wings mirror each other across the
            // spine.
            pose.rotateDegrees(Axis.ZP, -side * tilt);
            // The arm is submitted before the wrist transform below, so it keeps only the shoulder
            // hinge.
            collector.submitCustomGeometry(pose, type, (p, vc) -> arm(p, vc, light, s));
            // Wrist: the hand folds on its own hinge.
            pose.translate(side * ARM * PX, 0.0F, 0.0F);
            pose.rotateDegrees(Axis.YP, -side * fold);
            pose.rotateDegrees(Axis.ZP, side * droop);
            collector.submitCustomGeometry(pose, type, (p, vc) -> hand(p, vc, light, s));
            // Each wing is popped separately, so the second wing starts from the body pose, not
            // the first wing's tip.
            pose.popPose();
        }
        pose.popPose();
    }

    /** Arm: its membrane, the shoulder bone and the shoulder joint. */
    private static void arm(PoseStack.Pose p, VertexConsumer vc, int light, int side) {
        // The hub sits at the arm's far end, so the membrane fans back toward the body.
        fan(vc, p, light, side, ARM, 0, ARM_RIM, true);
        box(vc, p, light, side, 0, -0.7F, -0.7F, ARM, 0.7F, 0.7F, BONE);
        box(vc, p, light, side, -0.9F, -0.9F, -0.9F, 0.9F, 0.9F, 0.9F, JOINT);
    }

    /** Hand: membrane, finger spars, bone rods, wrist joint and claws. */
    private static void hand(PoseStack.Pose p, VertexConsumer vc, int light, int side) {
        fan(vc, p, light, side, 0, 0, HAND_RIM, false);
        for (int i : FINGERS) {
            spar(vc, p, light, side, HAND_RIM[i][0], HAND_RIM[i][1]);
        }
        box(vc, p, light, side, 0, -0.55F, -0.55F, 7.5F, 0.55F, 0.55F, BONE);
        // A thinner rod continuing out to the wing tip.
        box(vc, p, light, side, 7.5F, -0.4F, -0.4F, HAND, 0.4F, 0.4F, BONE);
        // The joint box is centred on the hand's origin, which is the wrist hinge.
        box(vc, p, light, side, -1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, JOINT);
        claw(vc, p, light, side, -0.5F, -0.6F, 0.6F, -0.6F, 0.9F, -3.0F);
        // The tip claw starts just short of HAND and points past it, out to x = 16.2.
        claw(vc, p, light, side, 13.8F, -0.35F, 13.8F, 0.35F, 16.2F, -1.1F);
    }

    /** A membrane fanned from a hub point to a rim, side-mirrored. */
    private static void fan(VertexConsumer vc, PoseStack.Pose p, int light, int side,
                            float hx, float hy, float[][] rim, boolean darkStart) {
        for (int i = 0; i + 1 < rim.length; i++) {
            // Only the first rim point of a darkStart fan is dark, so the root edge of the arm
            // membrane stays dark.
            int c0 = darkStart && i == 0 ? MEMBRANE_ROOT : MEMBRANE_EDGE;
            tri(vc, p, light, side * hx, hy, 0.0F, MEMBRANE_ROOT,
                    side * rim[i][0], rim[i][1], 0.0F, c0,
                    side * rim[i + 1][0], rim[i + 1][1], 0.0F, MEMBRANE_EDGE);
        }
    }

    /** A finger spar: a flat slab tapering from the origin out to a rim point. */
    private static void spar(VertexConsumer vc, PoseStack.Pose p, int light, int side, float x, float y) {
        // A spar tip at the origin would give len 0 and NaN normals; the FINGERS tips all lie away
        // from it.
        float len = Mth.sqrt(x * x + y * y);
        float nx = -y / len; // unit normal, rotated 90° from the spar
        float ny = x / len;
        float w0 = 0.45F;
        float w1 = 0.15F;
        // Runs exactly twice, for z = -0.12 and z = 0.12, putting one face on each side of the
        // membrane plane.
        for (float z = -0.12F; z <= 0.12F; z += 0.24F) {
            float ax = side * (nx * w0), ay = ny * w0, // root edges
                    bx = side * (-nx * w0), by = -ny * w0;
            // The root spans width ±0.45 and the tip ±0.15, so the spar tapers toward the rim.
            float cx = side * (x - nx * w1), cy = y - ny * w1; // tip edges
            float dx = side * (x + nx * w1), dy = y + ny * w1;
            quad(vc, p, light, ax, ay, z, bx, by, z, cx, cy, z, dx, dy, z, SPAR);
        }
    }

    /** A claw: triangles from a bone-coloured base to a light tip. */
    private static void claw(VertexConsumer vc, PoseStack.Pose p, int light, int side,
                             float x0, float y0, float x1, float y1, float tx, float ty) {
        // Runs twice; the two base edges sit at z = ±0.3 and both meet a single tip at z = 0.
        for (float ez = -0.3F; ez <= 0.3F; ez += 0.6F) {
            tri(vc, p, light, side * x0, y0, ez, BONE, side * x1, y1, ez, BONE, side * tx, ty, 0.0F, CLAW);
        }
    }

    /** An axis-aligned bone box, side-mirrored when {@code side} is -1. */
    private static void box(VertexConsumer vc, PoseStack.Pose p, int light, int side,
                            float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        // Mirroring only X flips the winding for the left wing; quadColored draws both windings,
        // so either side still shows.
        float a = side * x0, b = side * x1;
        quad(vc, p, light, a, y0, z0, b, y0, z0, b, y1, z0, a, y1, z0, color);
        quad(vc, p, light, a, y0, z1, b, y0, z1, b, y1, z1, a, y1, z1, color);
        quad(vc, p, light, a, y0, z0, b, y0, z0, b, y0, z1, a, y0, z1, color);
        quad(vc, p, light, a, y1, z0, b, y1, z0, b, y1, z1, a, y1, z1, color);
        quad(vc, p, light, a, y0, z0, a, y1, z0, a, y1, z1, a, y0, z1, color);
        quad(vc, p, light, b, y0, z0, b, y1, z0, b, y1, z1, b, y0, z1, color);
    }

    private static void tri(VertexConsumer vc, PoseStack.Pose p, int light, float x0, float y0, float z0, int c0,
                            float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2) {
        // A triangle is sent as a quad whose last vertex repeats, since the render type takes four
        // vertices per face.
        quadColored(vc, p, light, x0, y0, z0, c0, x1, y1, z1, c1, x2, y2, z2, c2, x2, y2, z2, c2);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, int color) {
        quadColored(vc, p, light, x0, y0, z0, color, x1, y1, z1, color, x2, y2, z2, color, x3, y3, z3, color);
    }

    /** One quad, emitted in both windings so it shows from either side. */
    private static void quadColored(VertexConsumer vc, PoseStack.Pose p, int light, float x0, float y0, float z0, int c0,
                                    float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                                    float x3, float y3, float z3, int c3) {
        float ux = x1 - x0, uy = y1 - y0, uz = z1 - z0;
        float vx = x2 - x0, vy = y2 - y0, vz = z2 - z0;
        // The face normal comes from the first three vertices, so the fourth must lie in their
        // plane.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate faces, such as collinear points or a zero-sized box side, are dropped so the
        // normal is never divided by zero.
        if (len < 1.0e-6F) {
            return;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        vertex(vc, p, x0, y0, z0, c0, light, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, c1, light, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, c2, light, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, c3, light, nx, ny, nz);
        // The back face replays the vertices in reverse order with the negated normal.
        vertex(vc, p, x3, y3, z3, c3, light, -nx, -ny, -nz);
        vertex(vc, p, x2, y2, z2, c2, light, -nx, -ny, -nz);
        vertex(vc, p, x1, y1, z1, c1, light, -nx, -ny, -nz);
        vertex(vc, p, x0, y0, z0, c0, light, -nx, -ny, -nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, int color, int light,
                               float nx, float ny, float nz) {
        vc.addVertex(p, x * PX, y * PX, z * PX)
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
