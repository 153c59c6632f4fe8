package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.melnetra.modules.render.WaveyCapes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Spring-damped chain for capes, drawn as 16 box segments hinged in a
 * chain. Physics state lives in a static map keyed by entity id, so any
 * number of players can wear waving capes at once.
 */
public final class WaveyCapeRenderer {

    private static final float PX = 1.0f / 16.0f;

    /** Number of hinges along the cape; more segments = smoother bend. */
    private static final int SEGMENTS = 16;
    /**
     * Half width 5 gives a 10-pixel-wide cape, which matches the 10x16 front area on the texture
     * sheet.
     */
    private static final float HALF_WIDTH = 5.0f; // pixels (like vanilla cape)
    private static final float THICKNESS = 1.0f;  // pixels

    /** Rest angle of the top of the chain, degrees from hanging straight down. */
    private static final float REST = 6.0f;

    /**
     * Angles are degrees from hanging straight down; index 0 is the hinge at the shoulders.
     * lastNanos of 0 marks a chain that has not been stepped yet.
     */
    private static final class Sim {
        final float[] angle = new float[SEGMENTS];
        final float[] velocity = new float[SEGMENTS];
        long lastNanos;
        float side;

        Sim(float start) {
            Arrays.fill(angle, start);
        }
    }

    private static final Map<Integer, Sim> SIMS = new HashMap<>();
    private static long lastCleanup;

    private WaveyCapeRenderer() {}

    public static void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                              AvatarRenderState state, PlayerModel parent, boolean chestArmor,
                              Identifier texture, WaveyCapes settings) {
        // simulate must run first, because it creates the Sim entry that the next line reads.
        float[] angle = simulate(state, settings);
        float side = SIMS.get(state.id).side;
        pose.pushPose();
        if (chestArmor) {
            // Push the cape out over chest armor.
            pose.translate(0.0f, -0.053125f, 0.06875f);
        }
        parent.body.translateAndRotate(pose);
        // Moves the cape 2 pixels (0.125 blocks) behind the body before the sideways swing is
        // applied.
        pose.translate(0.0f, 0.0f, 0.125f);
        pose.rotateDegrees(Axis.ZP, -side);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(texture),
                (p, vc) -> mesh(vc, p, angle, light));
        pose.popPose();
    }

    /** Runs (and advances) the chain for this entity, returns its angles. */
    private static float[] simulate(AvatarRenderState state, WaveyCapes settings) {
        long now = System.nanoTime();
        cleanup(now);
        // Top angle of the chain from the vanilla cape lean and flap.
        float base = Mth.clamp(REST + state.capeLean / 2.0f + state.capeFlap, 0.0f, 110.0f);
        // A new chain starts at the current top angle, so it does not swing in from straight down.
        Sim sim = SIMS.computeIfAbsent(state.id, id -> new Sim(base));

        // dt is capped at 0.1 s, so a long pause acts like one tenth of a second rather than a
        // huge jump.
        float dt = sim.lastNanos == 0L ? 0.0f
                : Math.min((now - sim.lastNanos) / 1.0e9f, 0.1f);
        sim.lastNanos = now;

        float time = state.ageInTicks / 20.0f;
        // Wind only while "wavy" is on; without it the cape simply hangs.
        float wind = settings.wavy() ? settings.wind() : 0.0f;
        // Running makes the wave stronger.
        float moving = Mth.clamp(state.capeLean / 60.0f, 0.0f, 1.5f);
        // Heavier settings lower the spring constant, for example heaviness 2 gives 70. A
        // heaviness of zero would make this infinite.
        float stiffness = 140.0f / settings.heaviness();
        // Target angle per hinge: lean bends the chain back towards the tip,
        // wind ripples it.
        float[] target = new float[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            // t runs from 0 at the top hinge to 1 at the tip, so bend and wave grow towards the
            // tip.
            float t = i / (float) (SEGMENTS - 1);
            float bend = state.capeLean * 0.12f * t;
            float wave = wind * (2.5f + 7.0f * moving) * t
                    * Mth.sin(time * settings.speed() * 6.5f - i * 0.55f);
            target[i] = base + bend + wave;
        }

        // Fixed-step integration so a hitching frame can't make the cape fly
        // off.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.01f));
        float h = dt / steps;
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < SEGMENTS; i++) {
                float t = i / (float) (SEGMENTS - 1);
                // Hinges get more compliant towards the tip: the lower
                // cape flows while the top already follows quickly.
                float k = stiffness * (1.0f - 0.65f * t);
                // Damping is 0.55 of critical (2*sqrt(k)), so the chain slightly overshoots and
                // then settles.
                float damping = 2.0f * Mth.sqrt(k) * 0.55f;
                // Each hinge follows the average of its target and its
                // parent hinge, which keeps the chain together.
                float follow = i == 0 ? target[0] : (target[i] + sim.angle[i - 1]) * 0.5f;
                float accel = (follow - sim.angle[i]) * k - sim.velocity[i] * damping;
                sim.velocity[i] += accel * h;
                sim.angle[i] += sim.velocity[i] * h;
                // Keep the cape hanging behind the player.
                if (sim.angle[i] < 0.0f) {
                    sim.angle[i] = 0.0f;
                    sim.velocity[i] = Math.max(0.0f, sim.velocity[i]);
                }
                if (sim.angle[i] > 130.0f) {
                    sim.angle[i] = 130.0f;
                    sim.velocity[i] = Math.min(0.0f, sim.velocity[i]);
                }
            }
        }
        // Without elapsed time (first frame), snap straight onto the target.
        if (dt == 0.0f) System.arraycopy(target, 0, sim.angle, 0, SEGMENTS);

        // The sideways sway is clamped to ±20 and halved, then eased in at rate 8 per second. At
        // 60 fps it covers about 13% of the gap each frame.
        float sideTarget = Mth.clamp(state.capeLean2, -20.0f, 20.0f) / 2.0f;
        sim.side += (sideTarget - sim.side) * Math.min(1.0f, dt * 8.0f);
        return sim.angle;
    }

    /**
     * Runs at most every 10 s and drops chains that have not been stepped for 10 s, so players who
     * leave do not stay in the map.
     */
    private static void cleanup(long now) {
        if (now - lastCleanup < 10_000_000_000L) return;
        lastCleanup = now;
        Iterator<Sim> it = SIMS.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().lastNanos > 10_000_000_000L) it.remove();
        }
    }

    /**
     * Builds the cape as {@value SEGMENTS} stacked box segments: segment i
     * rotates about the hinge between segments i-1 and i.
     */
    private static void mesh(VertexConsumer vc, PoseStack.Pose p, float[] angle, int light) {
        float[] iy = new float[SEGMENTS + 1];   // inner surface points
        float[] iz = new float[SEGMENTS + 1];
        float[] oy = new float[SEGMENTS + 1];   // outer surface, one thickness out
        float[] oz = new float[SEGMENTS + 1];
        float y = 0.0f, z = 0.0f;
        // There are SEGMENTS+1 hinge points. Each segment is one pixel long, so the unbent cape is
        // 16 pixels tall.
        for (int j = 0; j <= SEGMENTS; j++) {
            // Averaged angle at hinge j, offsets the outer surface along its normal.
            float a = (j == 0 ? angle[0] : j == SEGMENTS ? angle[SEGMENTS - 1]
                    : (angle[j - 1] + angle[j]) * 0.5f) * Mth.DEG_TO_RAD;
            iy[j] = y;
            iz[j] = z;
            oy[j] = y - Mth.sin(a) * THICKNESS;
            oz[j] = z + Mth.cos(a) * THICKNESS;
            if (j < SEGMENTS) {
                float s = angle[j] * Mth.DEG_TO_RAD;
                y += Mth.cos(s);
                z += Mth.sin(s);
            }
        }

        float x0 = -HALF_WIDTH, x1 = HALF_WIDTH;
        // Cape texture: 10x16 front at (1,1), back at (12,1), one pixel row
        // per segment.
        for (int i = 0; i < SEGMENTS; i++) {
            float a = angle[i] * Mth.DEG_TO_RAD;
            float ny = -Mth.sin(a), nz = Mth.cos(a);
            // The sheet is 32 pixels high, so segment i maps to pixel row 1+i, which covers rows 1
            // to 16.
            float v0 = (1 + i) / 32f, v1 = (2 + i) / 32f;
            int k = i + 1;
            quad(vc, p, light, 0f, ny, nz,   // front, facing outward
                    x0, oy[i], oz[i], u(11), v0,
                    x1, oy[i], oz[i], u(1), v0,
                    x1, oy[k], oz[k], u(1), v1,
                    x0, oy[k], oz[k], u(11), v1);
            quad(vc, p, light, 0f, -ny, -nz, // back, facing the player
                    x0, iy[i], iz[i], u(12), v0,
                    x0, iy[k], iz[k], u(12), v1,
                    x1, iy[k], iz[k], u(22), v1,
                    x1, iy[i], iz[i], u(22), v0);
            quad(vc, p, light, -1f, 0f, 0f,  // left side
                    x0, iy[i], iz[i], u(1), v0,
                    x0, oy[i], oz[i], u(0), v0,
                    x0, oy[k], oz[k], u(0), v1,
                    x0, iy[k], iz[k], u(1), v1);
            quad(vc, p, light, 1f, 0f, 0f,   // right side
                    x1, iy[i], iz[i], u(11), v0,
                    x1, iy[k], iz[k], u(11), v1,
                    x1, oy[k], oz[k], u(12), v1,
                    x1, oy[i], oz[i], u(12), v0);
        }

        // Top edge (anchored at the body) and bottom edge close the box.
        float a0 = angle[0] * Mth.DEG_TO_RAD, an = angle[SEGMENTS - 1] * Mth.DEG_TO_RAD;
        quad(vc, p, light, 0f, -Mth.cos(a0), -Mth.sin(a0),
                x0, iy[0], iz[0], u(11), 1f / 32f,
                x1, iy[0], iz[0], u(1), 1f / 32f,
                x1, oy[0], oz[0], u(1), 0f,
                x0, oy[0], oz[0], u(11), 0f);
        int n = SEGMENTS;
        quad(vc, p, light, 0f, Mth.cos(an), Mth.sin(an),
                x0, iy[n], iz[n], u(21), 1f / 32f,
                x0, oy[n], oz[n], u(21), 0f,
                x1, oy[n], oz[n], u(11), 0f,
                x1, iy[n], iz[n], u(11), 1f / 32f);
    }

    /** Texture coordinate for pixel {@code px} of the 64x32 cape sheet. */
    private static float u(float px) {
        return px / 64f;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float au, float av,
                             float bx, float by, float bz, float bu, float bv,
                             float cx, float cy, float cz, float cu, float cv,
                             float dx, float dy, float dz, float du, float dv) {
        vertex(vc, p, ax, ay, az, au, av, light, nx, ny, nz);
        vertex(vc, p, bx, by, bz, bu, bv, light, nx, ny, nz);
        vertex(vc, p, cx, cy, cz, cu, cv, light, nx, ny, nz);
        vertex(vc, p, dx, dy, dz, du, dv, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Geometry is built in pixels and scaled to blocks only here.
        vc.addVertex(p, x * PX, y * PX, z * PX)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
