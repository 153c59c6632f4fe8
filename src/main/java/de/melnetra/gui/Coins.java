package de.melnetra.gui;

import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared visuals for the EyCoins currency (gold coin glyph + duration formatting). */
public final class Coins {

    // Gold coin palette.
    public static final int GOLD = 0xFFFBBF24;
    public static final int GOLD_DARK = 0xFFB7791F;
    public static final int GOLD_LIGHT = 0xFFFDE68A;

    private Coins() {}

    /** Draws a small gold coin centered at (cx, cy) with the given radius. */
    public static void icon(GuiGraphicsExtractor g, int cx, int cy, int r) {
        RenderUtil.circle(g, cx, cy, r, GOLD_DARK);
        RenderUtil.circle(g, cx, cy, r - 1, GOLD);
        // The inner ring only appears at radius 6 or more. Smaller coins would collapse r-3 and
        // r-4 to nothing.
        if (r >= 6) {
            RenderUtil.circle(g, cx, cy, r - 3, ColorUtil.lerp(GOLD, GOLD_DARK, 0.35f));
            RenderUtil.circle(g, cx, cy, r - 4, GOLD);
        }
        // The shine square is at least 1px. For example, r=4 gives s=1 at offset (-2, -2).
        int s = Math.max(1, r / 3);
        RenderUtil.rect(g, cx - r / 2, cy - r / 2, s, s, GOLD_LIGHT); // shine
    }

    /** Draws "● 1,250" starting at x; returns the occupied width. */
    public static int amount(GuiGraphicsExtractor g, int amount, int x, int y, int textColor) {
        // The glyph is a radius-4 coin centred 4px in, and the text starts after a 3px gap.
        // amountWidth must use the same 11px constant.
        icon(g, x + 4, y + 4, 4);
        String text = format(amount);
        RenderUtil.text(g, text, x + 11, y, textColor);
        return 11 + RenderUtil.width(text);
    }

    public static int amountWidth(int amount) { return 11 + RenderUtil.width(format(amount)); }

    public static String format(int amount) {
        // Locale.ROOT gives a comma grouping separator in every client locale, for example 1250
        // becomes "1,250".
        return String.format(java.util.Locale.ROOT, "%,d", amount);
    }

    /** "2 h 13 min" — time remaining until an ISO instant. */
    public static String until(String iso) {
        try {
            long s = java.time.Duration.between(java.time.Instant.now(),
                    java.time.Instant.parse(iso)).getSeconds();
            if (s <= 0) return "now";
            if (s < 60) return "<1 min";
            if (s < 3600) return (s / 60) + " min";
            // Hours and minutes are truncated, so 7,999 s reads "2 h 13 min". Past-due instants
            // show "now", and parse failures show "?".
            if (s < 86400) return (s / 3600) + " h " + ((s % 3600) / 60) + " min";
            long d = s / 86400;
            return d == 1 ? "1 day" : d + " days";
        } catch (Exception e) {
            return "?";
        }
    }

    /** Compact timer: "2h" / "3d" — null if unparsable. */
    public static String remainingShort(String iso) {
        try {
            long s = java.time.Duration.between(java.time.Instant.now(),
                    java.time.Instant.parse(iso)).getSeconds();
            if (s <= 0) return "0h";
            // Anything under an hour still shows "1h", so a running timer never reads "0h" until
            // it has actually expired.
            if (s < 86400) return Math.max(1, s / 3600) + "h";
            return (s / 86400) + "d";
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the ISO instant is within the given number of days. */
    public static boolean within(String iso, int days) {
        try {
            // toDays truncates, so a past instant is also "within". An unparsable string counts as
            // not within.
            return java.time.Duration.between(java.time.Instant.now(),
                    java.time.Instant.parse(iso)).toDays() < days;
        } catch (Exception e) {
            return false;
        }
    }
}
