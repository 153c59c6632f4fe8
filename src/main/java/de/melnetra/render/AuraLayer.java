package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Draws the equipped aura on every rendered player: a thin glowing ring at the
 * feet plus small effects around the body. Shape per aura: default = sparks,
 * money = money aura, inferno = flames, christmas = lights and snow.
 * Works for the local player and all remote players via the avatar render layer. */
public class AuraLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Geometry is authored in model pixels and scaled to blocks only in vertex(), so one pixel is
     * 1/16 of a block.
     */
    private static final float PX = 1f / 16f;
    // Ground level in model pixels (y grows downward).
    private static final float FEET = 23.8f;

    // Soft magical spark/mote (default aura)
    private static final int STRANDS = 3, SPARKS = 9;
    /**
     * Colours that carry their own alpha are full ARGB, but withAlpha() keeps only the low 24
     * bits, so this alpha byte is replaced at draw time.
     */
    private static final int CORE = 0xFFF3EEFF;    // near-white hot center
    private static final int GLOW = 0x48B39DFF;    // faint halo
    /**
     * RGB only, because ring() supplies the alpha from the breathing value on each frame.
     */
    private static final int RING = 0x8B5CF6;      // magical violet ring (alpha added per frame)
    // Inferno (warm: fire motes + orange ground ring)
    private static final int FLAME_CORE = 0xFFC93C, FLAME_MID = 0xFF6A12, FLAME_EDGE = 0xD8241A;
    /**
     * Each ember and flame level emits two boxes of 6 quads, so raising these counts adds vertices
     * linearly on every rendered player.
     */
    private static final int EMBERS = 22, FLAMES = 16;             // rising ember motes / flame tongues

    public AuraLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        // Hidden and spectating players get no aura, so an effect never reveals a player the base
        // model does not show.
        if (state.isInvisible || state.isSpectator) return; // never betray a hidden/noclip spectator
        UUID id = playerId(state);
        if (id == null) return;
        CosmeticManager cosmetics = MelneTra.get().backend().cosmetics();
        // Nothing is drawn unless an aura is equipped; any id that is not money, inferno or
        // christmas falls through to the default sparks.
        if (!cosmetics.has(id, "aura")) return;
        float t = state.ageInTicks;
        // The emissive translucent type suits the faded alpha and the full-bright light set in
        // vertex().
        RenderType emissive = RenderTypes.entityTranslucentEmissive(AccessoriesLayer.WHITE);
        String cosId = cosmetics.cosmeticId(id, "aura");
        if ("aura_money".equals(cosId)) {
            // Currency is resolved before the colour because MoneyAura.color takes it as a
            // fallback input.
            MoneyAura.Currency cur = MoneyAura.Currency.of(cosmetics.style(id, "aura", "currency"));
            int color = MoneyAura.color(cosmetics.style(id, "aura", "color"), cur);
            // The money ring uses a fixed gold colour rather than the style colour.
            collector.submitCustomGeometry(poseStack, emissive, (p, vc) -> ring(p, vc, t, 0xFFD54A, 11.5f));
            // The money effect goes in a second, cutout batch, so it takes the world light instead
            // of the translucent emissive type.
            collector.submitCustomGeometry(poseStack,
                    RenderTypes.entityCutout(AccessoriesLayer.WHITE),
                    (p, vc) -> MoneyAura.render(p, vc, t, light, cur, color));
        } else if ("aura_inferno".equals(cosId)) {
            collector.submitCustomGeometry(poseStack, emissive, (p, vc) -> inferno(p, vc, t));
        } else if ("aura_christmas".equals(cosId)) {
            collector.submitCustomGeometry(poseStack, emissive, (p, vc) -> christmas(p, vc, t));
        } else {
            collector.submitCustomGeometry(poseStack, emissive, (p, vc) -> {
                ring(p, vc, t, RING, 11.5f);
                sparks(p, vc, t);
            });
        }
    }

    /** Small light motes spiralling upward, fading in then out. Deterministic per
     * strand/spark via phase offsets - no per-entity state needed. */
    private static void sparks(PoseStack.Pose p, VertexConsumer vc, float t) {
        for (int s = 0; s < STRANDS; s++) {
            for (int i = 0; i < SPARKS; i++) {
                // The phase wraps in [0,1) and drives height, radius and fade together, so a spark
                // restarts at the feet already invisible.
                float phase = (i / (float) SPARKS + t * 0.011f + s * 0.13f) % 1f;
                // A full cycle rises 33 px, from FEET (23.8) up to -9.2, which is above the top of
                // the model.
                float y = FEET - phase * 33f;                   // slow rise along the body
                float ang = s * Mth.TWO_PI / STRANDS + phase * Mth.PI * 1.6f + t * 0.045f;
                // The radius shrinks from 11.5 px at the feet to 7 px at the top, giving a cone.
                float r = 11.5f - phase * 4.5f;                 // tighter higher up
                float x = Mth.cos(ang) * r;
                float z = Mth.sin(ang) * r;
                // sin(phase*PI) is 0 at both ends of the cycle, so the wrap from 1 back to 0 does
                // not pop.
                float fade = Mth.sin(phase * Mth.PI);           // in -> out, never abrupt
                float twinkle = 0.75f + 0.25f * Mth.sin(t * 0.35f + i * 1.7f + s * 2.1f);
                float core = 0.42f * fade * twinkle, glow = 1.0f * fade * twinkle;
                // Only core is tested because glow is always about 2.4 times core. Skipping the
                // faint ones saves 12 quads each.
                if (core < 0.05f) continue;                      // fully faded: skip the box
                // The glow is drawn before the core in the same translucent batch, so the bright
                // core is laid over the halo.
                box(vc, p, x, y, z, glow, withAlpha(GLOW, 72f * fade));
                box(vc, p, x, y, z, core, withAlpha(CORE, 255f * fade));
            }
        }
    }

    /** Inferno: flickering ground ring + tongues of flame licking the body
     * + glowing embers spiralling up. Fully procedural (time-as-param). */
    private static void inferno(PoseStack.Pose p, VertexConsumer vc, float t) {
        // Passing t * 1.6 only speeds up the ring's breathing. The radius 10.5 keeps it just
        // outside the flame tongues at about 8.7 to 10.3.
        ring(p, vc, t * 1.6f, FLAME_MID, 10.5f);          // orange ground ring (faster churn)
        // Flame tongues: a ring of licks, each a few boxes stacked upward, thinner up top
        for (int i = 0; i < FLAMES; i++) {
            float ang = Mth.TWO_PI * i / FLAMES + t * 0.02f;
            // This is a fixed per-index radius jitter of plus or minus 0.8 px, so the tongues do
            // not sit on a perfect circle.
            float r = 9.5f + 0.8f * Mth.sin(i * 2.3f);
            float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
            // two-sine flicker => irregular lick heights
            float flick = 0.55f + 0.45f * Mth.sin(t * 0.55f + i * 1.9f) * Mth.sin(t * 0.23f + i * 0.7f);
            // flick is in [0.1, 1.0], so a tongue is between 4.05 and 9 px tall.
            float total = 3.5f + 5.5f * flick;
            int steps = 4;                                   // boxes per lick
            for (int k = 0; k < steps; k++) {
                // steps must stay at 2 or more, or this divides by zero.
                float f = k / (float) (steps - 1);           // 0 base .. 1 tip
                float y = FEET - 0.8f - f * total;
                float swirl = Mth.sin(t * 0.3f + i + f * 2f) * 0.6f * f;
                float h = (0.95f - f * 0.6f) * (0.8f + 0.2f * flick); // pointed, flickers
                // The colour bands split the tongue into thirds: core at the base, mid in the
                // middle, edge at the tip.
                int c = f < 0.34f ? FLAME_CORE : f < 0.67f ? FLAME_MID : FLAME_EDGE;
                float alpha = (1f - f * 0.6f) * 200f;
                box(vc, p, x + swirl, y, z, h * 2.1f, withAlpha(FLAME_EDGE, alpha * 0.35f)); // soft halo
                box(vc, p, x + swirl, y, z, h, withAlpha(c, alpha));
            }
        }
        // Rising embers - brighter + varied
        for (int i = 0; i < EMBERS; i++) {
            // Hash-style seed. frac(sin(h)*43758.5) turns it into a repeatable pseudo-random value
            // in [0,1) per index.
            float h = i * 12.9898f;
            // Each ember gets a speed between 0.012 and 0.018 per tick, so the embers drift apart
            // over time.
            float speed = 0.012f + 0.006f * frac(Mth.sin(h) * 43758.5f);
            float u = (i / (float) EMBERS + t * speed) % 1f; // 0 low .. 1 high
            float ang = h + u * 2.4f + t * 0.03f;            // gentle swirl
            float r = 8.5f - u * 3f + Mth.sin(t * 0.2f + h) * 1.2f;
            float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
            float y = (FEET - 2f) - u * 34f;                 // float all the way above the head
            // The ember fades in over the first 1/6 of its rise and out linearly to the top. It is
            // 0 at both u=0 and u=1, which hides the wrap.
            float fade = (1f - u) * Mth.clamp(u * 6f, 0f, 1f);
            if (fade < 0.05f) continue;
            // Colour cools from core to mid to edge as the ember climbs.
            int ec = u < 0.35f ? FLAME_CORE : u < 0.7f ? FLAME_MID : FLAME_EDGE; // cools as it rises
            float s = 0.32f + 0.22f * (1f - u);
            box(vc, p, x, y, z, s * 2.2f, withAlpha(FLAME_MID, 70f * fade));     // halo
            box(vc, p, x, y, z, s, withAlpha(ec, 255f * fade));                  // hot core
        }
    }

    // Seasonal: multicolor lights + white flakes + gold sparkles (reuses the
    // same render primitives).
    private static final int[] BULBS = {0xFF3B3B, 0x3BD16F, 0xFFC93C, 0x4D9BFF};
    /**
     * Each bulb, flake and sparkle emits two boxes, so cost grows with these counts.
     */
    private static final int LIGHTS = 16, FLAKES = 28, SPARKLES = 6;
    private static final int SNOW = 0xFFFFFF;
    private static final int SNOW_GLOW = 0xBFDFFF;
    private static final int GOLD_SPARK = 0xFFE07A;

    /**
     * Every part here is a pure function of t, so all viewers of the same player see the same
     * pattern.
     */
    private static void christmas(PoseStack.Pose p, VertexConsumer vc, float t) {
        // Thin green ring at the feet
        ring(p, vc, t, 0x1F7A3C, 11f);
        // LIGHT STRING: bulbs circling the feet, each twinkling on its own phase.
        for (int i = 0; i < LIGHTS; i++) {
            float ang = Mth.TWO_PI * i / LIGHTS + t * 0.008f;
            float x = Mth.cos(ang) * 10.6f, z = Mth.sin(ang) * 10.6f;
            float wave = 0.55f + 0.45f * Mth.sin(t * 0.18f + i * 2.4f);
            // Bulb colours cycle by index. 16 lights over 4 colours gives each colour 4 bulbs,
            // evenly spaced.
            int bc = BULBS[i % BULBS.length];
            box(vc, p, x, FEET - 0.6f, z, 1.1f * wave + 0.3f, withAlpha(bc, 70f * wave));
            box(vc, p, x, FEET - 0.6f, z, 0.38f, withAlpha(bc, 140f + 115f * wave));
        }
        // SNOW: flakes falling from above the head down to the feet, with a
        // wide swirl and sideways drift.
        for (int i = 0; i < FLAKES; i++) {
            float h = i * 7.31f;
            float speed = 0.006f + 0.004f * frac(Mth.sin(h) * 43758.5f);
            // v runs from 0 at the top to 1 at the bottom. Flakes fall, unlike sparks and embers,
            // which rise.
            float v = (i / (float) FLAKES + t * speed) % 1f; // 0 top .. 1 bottom
            float ang = h * 2.1f + t * 0.01f;
            float r = 6.5f + 5f * frac(Mth.sin(h * 1.7f) * 24634.6f) + Mth.sin(t * 0.07f + h) * 0.8f;
            float x = Mth.cos(ang) * r + Mth.sin(t * 0.05f + h) * 1.2f;
            float z = Mth.sin(ang) * r;
            // The flake falls 37 px from -13.2 down to FEET.
            float y = (FEET - 37f) + v * 37f;
            // The flake fades in over the first 1/5 of its fall and out over the last 1/6, so it
            // is invisible at the wrap.
            float fade = Mth.clamp(v * 5f, 0f, 1f) * Mth.clamp((1f - v) * 6f, 0f, 1f);
            if (fade < 0.05f) continue;
            float s = 0.22f + 0.14f * frac(h);
            box(vc, p, x, y, z, s * 2.4f, withAlpha(SNOW_GLOW, 55f * fade)); // soft halo
            box(vc, p, x, y, z, s, withAlpha(SNOW, 235f * fade));
        }
        // GOLD SPARKLES: brief flashes at a new pseudo-random spot each cycle
        for (int i = 0; i < SPARKLES; i++) {
            float cyc = t * 0.02f + i / (float) SPARKLES;
            // Within one integer epoch the hash input h is constant, so a sparkle stays put during
            // its flash and jumps only when the epoch changes.
            int epoch = Mth.floor(cyc);                      // fixed flash points per epoch
            float ph = cyc - epoch;
            // The flash lasts the first third of each cycle. With a period of 50 ticks at 0.02 per
            // tick, it is on for about 17 ticks.
            float flash = Mth.sin(Mth.clamp(ph * 3f, 0f, 1f) * Mth.PI);
            if (flash < 0.05f) continue;
            float h = epoch * 3.7f + i * 11.3f;
            float ang = frac(Mth.sin(h) * 43758.5f) * Mth.TWO_PI;
            float r = 6f + 3f * frac(Mth.sin(h * 1.3f) * 9631.7f);
            // Sparkles appear between FEET-6 and FEET-30 px, which is roughly the body height.
            float y = (FEET - 6f) - 24f * frac(Mth.sin(h * 2.9f) * 5123.1f);
            float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
            box(vc, p, x, y, z, 1.4f * flash, withAlpha(GOLD_SPARK, 60f * flash));
            box(vc, p, x, y, z, 0.42f * flash, withAlpha(0xFFF6C8, 255f * flash)); // white-gold core
        }
    }

    /**
     * frac(v) = v - floor(v) is always in [0,1), also for negative v (for example -0.3 gives 0.7).
     */
    private static float frac(float v) { return v - Mth.floor(v); }

    /** Glowing ring at the feet, flat at ground level (split into small quads so it
     * reads as a band, not a tilted plane). Breathes gently. */
    private static void ring(PoseStack.Pose p, VertexConsumer vc, float t, int rgb, float baseR) {
        // breathe is in [0,1]. It scales both the alpha (40 to 90) and the outer radius (+0 to 0.8
        // px).
        float breathe = 0.5f + 0.5f * Mth.sin(t * 0.12f);
        int band = withAlpha(rgb, 40f + 50f * breathe);
        int seg = 32;
        float rOut = baseR + breathe * 0.8f;
        // The band is always 1.4 px wide, whatever the radius.
        float rIn = rOut - 1.4f;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float cos0 = Mth.cos(a0), sin0 = Mth.sin(a0), cos1 = Mth.cos(a1), sin1 = Mth.sin(a1);
            // Top face (up normal) then bottom face
            quad(vc, p, band, 0, -1, 0,
                    cos0 * rIn, FEET, sin0 * rIn, cos0 * rOut, FEET, sin0 * rOut,
                    cos1 * rOut, FEET, sin1 * rOut, cos1 * rIn, FEET, sin1 * rIn);
            // The reverse winding here makes the ring visible from above and from below, even if
            // back faces are culled.
            quad(vc, p, band, 0, 1, 0,
                    cos0 * rIn, FEET, sin0 * rIn, cos1 * rIn, FEET, sin1 * rIn,
                    cos1 * rOut, FEET, sin1 * rOut, cos0 * rOut, FEET, sin0 * rOut);
        }
    }

    private static int withAlpha(int rgb, float alpha) {
        // The float alpha is rounded and clamped to 0..255, so values out of range, such as a
        // negative fade, cannot corrupt the colour bits.
        return (Mth.clamp(Math.round(alpha), 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Axis-aligned cube around (cx, cy, cz); the half-width `h` is in pixel
     * units. Full-bright, 6 faces. */
    private static void box(VertexConsumer vc, PoseStack.Pose p, float cx, float cy, float cz,
                            float h, int argb) {
        // h is a half-width, so the cube is 2h on each side.
        float x0 = cx - h, x1 = cx + h, y0 = cy - h, y1 = cy + h, z0 = cz - h, z1 = cz + h;
        quad(vc, p, argb, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(vc, p, argb, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(vc, p, argb, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(vc, p, argb, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(vc, p, argb, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(vc, p, argb, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, int argb, float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        vertex(vc, p, x0, y0, z0, argb, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, argb, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, argb, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, argb, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               int argb, float nx, float ny, float nz) {
        // The UV is fixed at the centre of the texture, so every vertex samples one texel and the
        // colour comes from argb. The light value is full-bright.
        vc.addVertex(p, x * PX, y * PX, z * PX)
                .setColor(argb).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(p, nx, ny, nz);
    }

    private static UUID playerId(AvatarRenderState state) {
        MelneTra c = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        // Returns null while the client, backend or level is not ready; submit() then draws
        // nothing.
        if (c == null || c.backend() == null || mc.level == null) return null;
        // Only player entities yield an id. Other avatar entities get no aura.
        Entity e = mc.level.getEntity(state.id);
        return (e instanceof Player pl) ? pl.getUUID() : null;
    }
}
