package de.melnetra.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2fStack;

/**
 * Static drawing helpers for the flat UI: text in the game font, plain and gradient fills, and
 * smooth shapes (rounded boxes, circles, glows, shadows) drawn as tinted pieces of the
 * {@link Shapes} atlas. Sizes are width/height, colours ARGB.
 */
public final class RenderUtil {

    /** Shadow opacity at strength 1, right at the edge of the box. */
    private static final int SHADOW_ALPHA = 128;

    private RenderUtil() {}

    // ---- text ----

    public static Font font() {
        return Minecraft.getInstance().font;
    }

    public static int width(String s) {
        return font().width(s);
    }

    public static void text(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        text(g, s, x, y, color, false);
    }

    public static void text(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow) {
        g.text(font(), s, x, y, color, shadow);
    }

    public static void centeredText(GuiGraphicsExtractor g, String s, int cx, int y, int color) {
        // Integer division rounds the offset down: a 7-px string centred at 10 starts at 7.
        text(g, s, cx - width(s) / 2, y, color);
    }

    /** Text anchored top-left at (x, y) with its glyphs scaled by {@code scale}. */
    public static void scaledText(GuiGraphicsExtractor g, String s, float x, float y, float scale, int color,
            boolean shadow) {
        Matrix3x2fStack pose = g.pose();
        // Push and pop confine the translate and scale to this text.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font(), s, 0, 0, color, shadow);
        pose.popMatrix();
    }

    /**
     * The longest prefix of {@code s} no wider than {@code maxWidth}. No ellipsis is added; callers
     * append their own. A width of 0 or less leaves nothing.
     */
    public static String trim(String s, int maxWidth) {
        if (maxWidth <= 0) return "";
        // From here on the full string is too wide, which is what makes hi a valid upper bound.
        if (width(s) <= maxWidth) return s;
        // Prefix widths grow with length, so a binary search finds the cut: lo always fits, hi never.
        int lo = 0;
        int hi = s.length();
        while (hi - lo > 1) {
            // Both bounds stay within the string length, and the unsigned shift halves their sum
            // without a sign problem.
            int mid = (lo + hi) >>> 1;
            if (width(s.substring(0, mid)) <= maxWidth) lo = mid;
            else hi = mid;
        }
        // Never split a surrogate pair.
        if (lo > 0 && Character.isHighSurrogate(s.charAt(lo - 1))) lo--;
        return s.substring(0, lo);
    }

    /**
     * Greedy word wrap into lines no wider than {@code maxWidth}. Line breaks in the text start a
     * new line; a single word wider than the limit stays whole on its own line.
     */
    public static List<String> wrap(String s, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, so "a\n" gives the lines "a" and "".
        for (String paragraph : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Runs of spaces produce empty words, which are dropped, so the spacing collapses
                // to single spaces.
                if (word.isEmpty()) continue;
                if (line.isEmpty()) {
                    line.append(word);
                } else if (width(line + " " + word) <= maxWidth) {
                    line.append(' ').append(word);
                } else {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            // Every paragraph adds a line, including an empty one, so blank lines survive.
            lines.add(line.toString());
        }
        return Collections.unmodifiableList(lines);
    }

    // ---- geometry ----

    /** Whether (mx, my) lies inside the box, right and bottom edges excluded. */
    public static boolean hovered(double mx, double my, int x, int y, int w, int h) {
        // Half-open ranges: a 10-wide box at x 0 covers 0 ≤ mx < 10.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public static void rect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, color);
    }

    /** A 1-px border along the inside edge of the box. */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        rect(g, x, y, w, 1, color);
        // When h is 1 or 2, the side strips get a height of 0 or less, and rect skips them.
        if (h > 1) rect(g, x, y + h - 1, w, 1, color);
        rect(g, x, y + 1, 1, h - 2, color);
        if (w > 1) rect(g, x + w - 1, y + 1, 1, h - 2, color);
    }

    /** A filled box with antialiased corners; the radius is clamped to half the shorter side. */
    public static void roundedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        // Example: w 10, h 6, radius 8 gives r 3.
        int r = clampRadius(radius, w, h);
        if (r == 0) {
            rect(g, x, y, w, h, color);
            return;
        }
        corners(g, x, y, w, h, r, Shapes.CIRCLE_U, Shapes.CIRCLE_V, color);
        // The three fills don't overlap, so translucent colours stay even.
        rect(g, x + r, y, w - 2 * r, h, color);
        rect(g, x, y + r, r, h - 2 * r, color);
        rect(g, x + w - r, y + r, r, h - 2 * r, color);
    }

    /** A 1-px antialiased border along the inside edge of a rounded box. */
    public static void roundedOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        int r = clampRadius(radius, w, h);
        if (r == 0) {
            outline(g, x, y, w, h, color);
            return;
        }
        corners(g, x, y, w, h, r, Shapes.RING_U, Shapes.RING_V, color);
        rect(g, x + r, y, w - 2 * r, 1, color);
        rect(g, x + r, y + h - 1, w - 2 * r, 1, color);
        rect(g, x, y + r, 1, h - 2 * r, color);
        rect(g, x + w - 1, y + r, 1, h - 2 * r, color);
    }

    /** A filled antialiased disc centred on (cx, cy). */
    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        // Discs larger than the atlas reuse its largest shape, stretched.
        int a = Math.min(r, Shapes.MAX_RADIUS);
        // The atlas region side in texels: the diameter times SUPERSAMPLE.
        int d = 2 * a * Shapes.SUPERSAMPLE;
        atlas(g, cx - r, cy - r, 2 * r, 2 * r, Shapes.CIRCLE_U[a], Shapes.CIRCLE_V[a], d, d, color);
    }

    // ---- soft light and shadow ----

    /**
     * A soft black shadow reaching {@code size} px out from a (rounded) box, at {@code alpha} (0 to 1)
     * of full strength. It fades from a core inset by the radius, so rounded corners get round
     * shadows.
     */
    public static void shadow(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int size, float alpha) {
        if (w <= 0 || h <= 0 || size <= 0) return;
        // Example: alpha 0.5 gives 64. Shifted into the top byte, that is black at 64/255 opacity.
        int a = Math.round(SHADOW_ALPHA * Math.max(0f, Math.min(1f, alpha)));
        if (a == 0) return;
        int r = clampRadius(radius, w, h);
        // The core is inset by r, and the fade widened by r, so it still ends size px outside the
        // box. With r at half the short side, the core rect is empty and only the falloff pieces
        // draw.
        softRect(g, x + r, y + r, w - 2 * r, h - 2 * r, size + r, a << 24);
    }

    /** A soft radial glow centred on (cx, cy), tinted by {@code color} including its alpha. */
    public static void glow(GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        if (radius <= 0) return;
        // The outermost texel ring is left out: it is transparent anyway and borders other shapes.
        atlas(g, cx - radius, cy - radius, 2 * radius, 2 * radius, Shapes.SOFT_U + 1, Shapes.SOFT_V + 1,
                Shapes.SOFT_SIZE - 2, Shapes.SOFT_SIZE - 2, color);
    }

    /** A soft halo fading out {@code spread} px around the box (and filling it). */
    public static void glowRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int spread, int color) {
        if (w <= 0 || h <= 0) return;
        softRect(g, x, y, w, h, spread, color);
    }

    // ---- gradients ----

    public static void horizontalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int leftColor,
            int rightColor) {
        if (w <= 0 || h <= 0) return;
        // One column per pixel, sampled at the column centre; runs of equal colour share one fill.
        int start = 0;
        // Sampling at column centres: with w 4, t is 0.125, 0.375, 0.625, 0.875, so neither end
        // colour is hit exactly.
        int current = lerpColor(leftColor, rightColor, 0.5f / w);
        for (int i = 1; i <= w; i++) {
            // At i == w the last run is flushed. The 0 stored into current then is never drawn.
            int next = i < w ? lerpColor(leftColor, rightColor, (i + 0.5f) / w) : 0;
            if (i == w || next != current) {
                rect(g, x + start, y, i - start, h, current);
                start = i;
                current = next;
            }
        }
    }

    public static void verticalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int topColor,
            int bottomColor) {
        if (w <= 0 || h <= 0) return;
        g.fillGradient(x, y, x + w, y + h, topColor, bottomColor);
    }

    // ---- internals ----

    private static int clampRadius(int radius, int w, int h) {
        // Negative radii become 0.
        return Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    }

    /** The four r x r corners of a box, each a quadrant of the atlas shape (circle or ring) for r. */
    private static void corners(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int[] us, int[] vs,
            int color) {
        // Radii beyond the atlas scale up its largest shape.
        int a = Math.min(r, Shapes.MAX_RADIUS);
        // q is one quadrant in texels. The atlas shape for a is 2q square, with quadrants at u and
        // u + q.
        int q = a * Shapes.SUPERSAMPLE;
        int u = us[a];
        int v = vs[a];
        atlas(g, x, y, r, r, u, v, q, q, color);
        atlas(g, x + w - r, y, r, r, u + q, v, q, q, color);
        atlas(g, x, y + h - r, r, r, u, v + q, q, q, color);
        atlas(g, x + w - r, y + h - r, r, r, u + q, v + q, q, q, color);
    }

    /**
     * A filled core box with a soft falloff {@code spread} px wide around it, nine-sliced from the
     * soft gradient: its quadrants for the corners, a one-texel line through its centre stretched
     * along the edges.
     */
    private static void softRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int spread, int color) {
        rect(g, x, y, w, h, color);
        if (spread <= 0) return;
        // The soft gradient's centre. Corners use its quadrants, and the edges stretch a 1-texel
        // line through the middle.
        int half = Shapes.SOFT_SIZE / 2;
        // Outer sides start one texel in, away from the atlas neighbours; the centre line spans
        // half a texel either side of the middle.
        int len = half - 1;
        float mid = half - 0.5f;
        int u = Shapes.SOFT_U;
        int v = Shapes.SOFT_V;
        atlas(g, x - spread, y - spread, spread, spread, u + 1, v + 1, len, len, color);
        atlas(g, x + w, y - spread, spread, spread, u + half, v + 1, len, len, color);
        atlas(g, x - spread, y + h, spread, spread, u + 1, v + half, len, len, color);
        atlas(g, x + w, y + h, spread, spread, u + half, v + half, len, len, color);
        // A 1-texel-wide slice at the centre column, stretched along the top and bottom edges.
        atlas(g, x, y - spread, w, spread, u + mid, v + 1, 1, len, color);
        atlas(g, x, y + h, w, spread, u + mid, v + half, 1, len, color);
        atlas(g, x - spread, y, spread, h, u + 1, v + mid, len, 1, color);
        atlas(g, x + w, y, spread, h, u + half, v + mid, len, 1, color);
    }

    /** Draws the atlas region (u, v, regionW, regionH) stretched over the box, tinted by the colour. */
    private static void atlas(GuiGraphicsExtractor g, int x, int y, int w, int h, float u, float v, int regionW,
            int regionH, int color) {
        // Fully transparent colours draw nothing, which also skips creating the atlas.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) return;
        // The atlas texture is created lazily, before its first use.
        Shapes.ensureCreated();
        g.blit(RenderPipelines.GUI_TEXTURED, Shapes.ID, x, y, u, v, w, h, regionW, regionH, Shapes.WIDTH,
                Shapes.HEIGHT, color);
    }

    private static int lerpColor(int from, int to, float t) {
        int out = 0;
        // Each of the four ARGB bytes, alpha included, is blended and rounded separately: 0x00 to
        // 0xFF at t 0.5 gives 0x80.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }
}
