package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Money Aura renderer: small dollar or euro notes orbit the owner while drifting downward. Each
 * note is drawn from coloured quads: a frame, a body, a lighter central panel with the currency
 * glyph, and two small corner squares, on both faces.
 */
final class MoneyAura {

    public enum Currency {
        /**
         * Sizes are in pixel units (1/16 block), converted in vertex(). Glyph rows are drawn top
         * to bottom, and only '#' cells are filled.
         */
        DOLLAR(5.6F, 2.4F, 0x7DB46C,
                ".#.",
                "###",
                "#..",
                "###",
                "..#",
                "###",
                ".#."),
        EURO(5.1F, 2.7F, 0x5E9FD8,
                ".###",
                "#...",
                "###.",
                "#...",
                "###.",
                "#...",
                ".###");

        final float width;
        final float height;
        /** Colour used when the stored colour string isn't a #RRGGBB hex. */
        public final int defaultColor;
        final String[] glyph;

        Currency(float width, float height, int defaultColor, String... glyph) {
            this.width = width;
            this.height = height;
            this.defaultColor = defaultColor;
            this.glyph = glyph;
        }

        public static Currency of(String stored) {
            // Any value other than "euro", including null, selects DOLLAR.
            return "euro".equals(stored) ? EURO : DOLLAR;
        }
    }

    /** Parses the stored cosmetic colour key ({@code #RRGGBB}), or the currency's default. */
    static int color(String key, Currency currency) {
        // Only the exact form #RRGGBB is accepted. Null, wrong length or a non-hex digit falls
        // back to the default, so parseInt can't throw.
        if (key == null || key.length() != 7 || key.charAt(0) != '#') {
            return currency.defaultColor;
        }
        for (int i = 1; i < 7; i++) {
            if (Character.digit(key.charAt(i), 16) < 0) {
                return currency.defaultColor;
            }
        }
        return Integer.parseInt(key.substring(1), 16);
    }

    private static final float PX = 0.0625F;
    /**
     * FEET is never read in this class.
     */
    private static final float FEET = 23.8F;
    private static final int NOTES = 16;

    private MoneyAura() {
    }

    static void render(
            PoseStack.Pose pose, VertexConsumer consumer, float time, int light,
            Currency currency, int rgb) {
        // Four colour roles derived from the picked colour: the body, a darker frame, a lighter
        // panel, and dark ink for the glyph.
        int body = 0xFF000000 | rgb;
        int frame = 0xFF000000 | scale(rgb, 0.62F);
        int panel = 0xFF000000 | mix(rgb, 0xFFFFFF, 0.35F);
        int accent = 0xFF000000 | scale(rgb, 0.38F);

        Quaternionf rotation = new Quaternionf();
        Vector3f u = new Vector3f();
        Vector3f v = new Vector3f();
        Vector3f n = new Vector3f();
        for (int i = 0; i < NOTES; i++) {
            float phase = i * 7.31F;
            // The note's position through its life cycle, in [0,1). The i/NOTES offset staggers
            // the notes evenly, and the sin(phase) term gives each one a slightly different speed.
            float life = (i / (float) NOTES + time * (0.0085F + 0.0020F * Mth.sin(phase))) % 1.0F;
            float angle = phase + life * Mth.PI * 2.2F + time * 0.035F;
            float radius = 12.5F - life * 3.5F + 0.8F * Mth.sin(time * 0.07F + phase);
            float x = Mth.cos(angle) * radius;
            float z = Mth.sin(angle) * radius;
            // Over each life cycle the note falls 34 pixel units, from 22.3 down to -11.7, while
            // its radius shrinks from 12.5 to 9.
            float y = 22.3F - life * 34 + Mth.sin(time * 0.15F + phase) * 0.6F;
            // Grow in and shrink out over each note's life rather than popping.
            float scale = Mth.clamp(Mth.sin(life * Mth.PI) * 1.6F, 0.0F, 1.0F);
            // Nearly invisible notes are skipped to save quads.
            if (scale < 0.08F) {
                continue;
            }
            rotation.identity()
                    .rotateY(-angle + Mth.HALF_PI)
                    .rotateX(Mth.sin(time * 0.21F + phase) * 0.9F)
                    .rotateZ(Mth.sin(time * 0.13F + phase * 1.7F) * 0.6F + time * 0.02F);
            // u, v and n form the note's rotated local frame: width, height and facing normal.
            u.set(1, 0, 0).rotate(rotation);
            v.set(0, 1, 0).rotate(rotation);
            n.set(0, 0, 1).rotate(rotation);
            note(pose, consumer, light, x, y, z, u, v, n, currency.width * scale, currency.height * scale,
                    currency.glyph, frame, body, panel, accent);
        }
    }

    private static void note(
            PoseStack.Pose pose, VertexConsumer consumer, int light,
            float cx, float cy, float cz, Vector3f u, Vector3f v, Vector3f n,
            float w, float h, String[] glyph, int frame, int body, int panel, int accent) {
        float halfW = w / 2;
        float halfH = h / 2;
        // The frame border is 9% of the shorter edge.
        float inset = Math.min(w, h) * 0.09F;
        // Front and back faces so the note reads from both sides.
        for (int side = -1; side <= 1; side += 2) {
            // Each layer sits a little further out along its face's normal, so stacked quads don't
            // z-fight. The depth goes frame < body < panel/corners < glyph.
            float lift = 0.025F * side;
            rect(pose, consumer, light, cx, cy, cz, u, v, n, side, -halfW, -halfH, halfW, halfH, lift, frame);
            rect(pose, consumer, light, cx, cy, cz, u, v, n, side,
                    -halfW + inset, -halfH + inset, halfW - inset, halfH - inset, lift * 2, body);

            // Central lighter field.
            float fieldH = h * 0.68F;
            float fieldW = fieldH * 1.1F;
            rect(pose, consumer, light, cx, cy, cz, u, v, n, side,
                    -fieldW / 2, -fieldH / 2, fieldW / 2, fieldH / 2, lift * 3, panel);

            // Currency glyph centred on the field, mirrored on the back face so it reads the
            // right way round from both sides.
            int rows = glyph.length;
            // Every glyph row is assumed to have the same length as the first.
            int cols = glyph[0].length();
            // The glyph takes up 82% of the panel height. For DOLLAR at full scale:
            // 2.4·0.68·0.82/7 ≈ 0.19 per cell.
            float cell = fieldH * 0.82F / rows;
            float gx = -cols * cell / 2;
            float gy = -rows * cell / 2;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (glyph[r].charAt(c) != '#') {
                        continue;
                    }
                    int mirrored = side > 0 ? c : cols - 1 - c;
                    float x0 = gx + mirrored * cell;
                    // v points up the note, so the first row takes the top cell.
                    float y0 = gy + (rows - 1 - r) * cell;
                    rect(pose, consumer, light, cx, cy, cz, u, v, n, side,
                            x0, y0, x0 + cell, y0 + cell, lift * 4, accent);
                }
            }
            // Small squares in two opposite corners.
            float serial = inset * 1.3F;
            rect(pose, consumer, light, cx, cy, cz, u, v, n, side,
                    -halfW + inset * 1.6F, -halfH + inset * 1.6F,
                    -halfW + inset * 1.6F + serial, -halfH + inset * 1.6F + serial, lift * 3, panel);
            rect(pose, consumer, light, cx, cy, cz, u, v, n, side,
                    halfW - inset * 1.6F - serial, halfH - inset * 1.6F - serial,
                    halfW - inset * 1.6F, halfH - inset * 1.6F, lift * 3, panel);
        }
    }

    /**
     * Emits one quad spanning [u0,u1]×[v0,v1] in the note's frame. The quad is offset by lift
     * along n, and its normal is flipped to the face's side.
     */
    private static void rect(
            PoseStack.Pose pose, VertexConsumer consumer, int light,
            float cx, float cy, float cz, Vector3f u, Vector3f v, Vector3f n,
            int side, float u0, float v0, float u1, float v1, float lift, int color) {
        float ox = cx + n.x * lift;
        float oy = cy + n.y * lift;
        float oz = cz + n.z * lift;
        float nx = n.x * side;
        float ny = n.y * side;
        float nz = n.z * side;
        // Wound opposite on the back face so both survive culling.
        if (side > 0) {
            vertex(consumer, pose, ox + u.x * u0 + v.x * v0, oy + u.y * u0 + v.y * v0, oz + u.z * u0 + v.z * v0, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u1 + v.x * v0, oy + u.y * u1 + v.y * v0, oz + u.z * u1 + v.z * v0, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u1 + v.x * v1, oy + u.y * u1 + v.y * v1, oz + u.z * u1 + v.z * v1, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u0 + v.x * v1, oy + u.y * u0 + v.y * v1, oz + u.z * u0 + v.z * v1, color, light, nx, ny, nz);
        } else {
            vertex(consumer, pose, ox + u.x * u0 + v.x * v0, oy + u.y * u0 + v.y * v0, oz + u.z * u0 + v.z * v0, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u0 + v.x * v1, oy + u.y * u0 + v.y * v1, oz + u.z * u0 + v.z * v1, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u1 + v.x * v1, oy + u.y * u1 + v.y * v1, oz + u.z * u1 + v.z * v1, color, light, nx, ny, nz);
            vertex(consumer, pose, ox + u.x * u1 + v.x * v0, oy + u.y * u1 + v.y * v0, oz + u.z * u1 + v.z * v0, color, light, nx, ny, nz);
        }
    }

    private static void vertex(
            VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            int color, int light, float nx, float ny, float nz) {
        // Converts pixel units to blocks. The fixed UV samples the texture centre, so the vertex
        // colour alone carries the look.
        consumer.addVertex(pose, x * PX, y * PX, z * PX)
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Multiplies an RGB colour down toward black ({@code f < 1}) by a linear factor. */
    private static int scale(int rgb, float f) {
        // No clamping is applied, so factors above 1 could overflow into neighbouring channels.
        // The callers only pass factors below 1.
        int r = Math.round(((rgb >> 16) & 0xFF) * f);
        int g = Math.round(((rgb >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    /** Linear blend of two RGB colours ({@code f = 1} gives {@code other}). */
    private static int mix(int rgb, int other, float f) {
        int r = Math.round(((rgb >> 16) & 0xFF) * (1 - f) + ((other >> 16) & 0xFF) * f);
        int g = Math.round(((rgb >> 8) & 0xFF) * (1 - f) + ((other >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * (1 - f) + (other & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
