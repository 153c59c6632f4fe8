package de.melnetra.util;

/** Helpers for packed 0xAARRGGBB colours. */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int argb(int a, int r, int g, int b) {
        // Each channel is masked first, so values out of range wrap instead of spilling into the
        // next one: 256 becomes 0, -1 becomes 255.
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    public static int alpha(int color) {
        // The unsigned shift keeps alpha in 0..255; >> would give -1 for 0xFF000000.
        return color >>> 24;
    }

    /** Replaces the alpha byte; the alpha is clamped to 0..255 and the input may be plain RGB. */
    public static int withAlpha(int color, int alpha) {
        return Math.max(0, Math.min(255, alpha)) << 24 | color & 0xFFFFFF;
    }

    /** Multiplies the alpha by a factor in 0..1, e.g. to fade a colour out. */
    public static int fade(int color, float factor) {
        // alpha 200 with factor 0.5 gives 100; factors outside 0..1 are clamped first.
        return withAlpha(color, Math.round(alpha(color) * clamp01(factor)));
    }

    /** Interpolates every channel including alpha; t is clamped to 0..1. */
    public static int lerp(int a, int b, float t) {
        float f = clamp01(t);
        return argb(channel(a, 24, b, f), channel(a, 16, b, f), channel(a, 8, b, f), channel(a, 0, b, f));
    }

    /** Moves the colour towards white by amount (0..1), keeping its alpha. */
    public static int brighten(int color, float amount) {
        // color | 0xFFFFFF has the same alpha with white RGB, so the alpha channel interpolates to
        // itself.
        return lerp(color, color | 0xFFFFFF, amount);
    }

    /** Opaque red for 0, yellow for 0.5 and green for 1, e.g. for ping, FPS or durability. */
    public static int healthColor(float fraction) {
        float f = clamp01(fraction);
        // Each half maps its range onto t 0..1: f 0.25 is halfway from red to yellow.
        return f < 0.5f ? lerp(0xFFF87171, 0xFFFBBF24, f * 2) : lerp(0xFFFBBF24, 0xFF34D399, (f - 0.5f) * 2);
    }

    /** Opaque colour from hue, saturation and value, each in 0..1. */
    public static int hsvToRgb(float h, float s, float v) {
        // Only the fractional part of h counts: 1.25 and -0.75 both act as 0.25. The result lies
        // in 0..6.
        float hue = (h - (float) Math.floor(h)) * 6f;
        // % 6 folds a hue that rounds up to 6.0 in float back to sector 0; there f is 0 and the
        // colour is red, as at hue 0.
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            // Sector 5.
            default -> { r = v; g = p; b = q; }
        }
        return argb(255, Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    /** {h, s, v} of the colour's RGB part, each in 0..1; the alpha is ignored. */
    public static float[] rgbToHsv(int color) {
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float h = 0;
        if (delta > 0) {
            if (max == r) h = ((g - b) / delta) / 6f;
            else if (max == g) h = ((b - r) / delta + 2) / 6f;
            else h = ((r - g) / delta + 4) / 6f;
            // A negative hue only comes from the red branch, where g < b; adding 1 moves it into
            // 0..1.
            if (h < 0) h += 1;
        }
        // Black gives saturation 0 instead of dividing by zero; any grey has hue 0.
        return new float[]{h, max == 0 ? 0 : delta / max, max};
    }

    private static int channel(int a, int shift, int b, float t) {
        // Masking after the shift keeps the sign bit of the alpha byte out of the channel.
        int from = a >> shift & 0xFF;
        int to = b >> shift & 0xFF;
        // Rounded, not truncated: t 1 returns b exactly, and t 0.5 from 0 to 255 gives 128.
        return Math.round(from + (to - from) * t);
    }

    private static float clamp01(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
