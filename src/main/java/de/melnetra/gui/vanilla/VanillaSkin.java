package de.melnetra.gui.vanilla;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Restyles Minecraft's own UI without rewriting a single screen.
 *
 * Every menu is drawn from vanilla's named sprites and background textures.
 * By hooking those draw calls we can replace the <i>appearance</i> while
 * keeping every button, slider, focus order and narrator hint exactly where
 * it is.
 *
 * The drawing entry points do not check {@link #enabled()} themselves; callers
 * decide whether the skin applies.
 */
public final class VanillaSkin {

    /**
     * Not instantiable; every member is static.
     */
    private VanillaSkin() {
    }

    /**
     * Set only inside runUnskinned; nested calls save and restore the outer value, so an inner
     * call never turns the skin back on early.
     */
    private static boolean bypass;

    /**
     * False while no client exists yet, while a runUnskinned action is running, or when the custom
     * menus setting is off.
     */
    public static boolean enabled() {
        MelneTra client = MelneTra.getOrNull();
        return client != null && !bypass && client.settings().customMenus.isEnabled();
    }

    /**
     * Runs an arbitrary draw call with the skin temporarily disabled, for places
     * where a sprite must keep its vanilla look.
     */
    public static void runUnskinned(Runnable action) {
        boolean old = bypass;
        bypass = true;
        try {
            action.run();
        } finally {
            // Restored in finally so an exception from the action cannot leave the skin switched
            // off for good.
            bypass = old;
        }
    }

    /**
     * Unsigned shift, so an alpha of 0xFF yields 255 and never a negative value.
     */
    private static int alphaOf(int color) {
        return (color >>> 24) & 0xFF;
    }

    /**
     * Sprites are drawn tinted when a widget fades. The tint multiplies the
     * alpha of our fill/stroke instead of recolouring it - full white is a no-op.
     */
    private static int tint(int argb, int tintColor) {
        // Multiplies the two alphas on a 0..255 scale, e.g. fill alpha 0xE6 (230) with tint alpha
        // 128 gives 230 * 128 / 255 = 115; tint alpha 255 leaves 230 unchanged.
        int a = alphaOf(argb) * alphaOf(tintColor) / 255;
        return ColorUtil.withAlpha(argb, a);
    }

    /* ===================== sprites ===================== */

    /**
     * Draws a vanilla UI sprite in our rounded style. Returns true if the sprite
     * was handled (the caller then skips the vanilla blit).
     */
    public static boolean sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int color) {
        // Only vanilla sprites are restyled; sprites from any other namespace keep their normal
        // blit.
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        switch (path) {
            // The state is read from the sprite name's suffix, so every case must list every name
            // variant it handles, or that variant falls through to vanilla.
            case "widget/button", "widget/button_highlighted", "widget/button_disabled" -> button(g, x, y, w, h, color,
                    path.endsWith("highlighted"), path.endsWith("disabled"));
            case "widget/text_field", "widget/text_field_highlighted" -> textField(g, x, y, w, h, color, path.endsWith(
                    "highlighted"));
            case "widget/slider", "widget/slider_highlighted" -> sliderTrack(g, x, y, w, h, color, path.endsWith("highlighted"));
            case "widget/slider_handle", "widget/slider_handle_highlighted" -> sliderHandle(g, x, y, w, h, color,
                    path.endsWith("highlighted"));
            case "widget/checkbox", "widget/checkbox_highlighted", "widget/checkbox_selected",
                    "widget/checkbox_selected_highlighted" -> checkbox(g, x, y, w, h, color, path.contains("selected"),
                    path.endsWith("highlighted"));
            // Drawn 1px in from each side and at least 2px wide; the radius is at most half the
            // drawn width, so a 4px scroller gets radius 1.
            case "widget/scroller" -> RenderUtil.roundedRect(g, x + 1, y, Math.max(2, w - 2), h, Math.min(3,
                    (w - 2) / 2), tint(Theme.accent(170), color));
            case "widget/scroller_background" -> RenderUtil.roundedRect(g, x + 1, y, Math.max(2, w - 2), h, Math.min(3,
                    (w - 2) / 2), tint(0x50000000, color));
            case "widget/tab", "widget/tab_highlighted", "widget/tab_selected", "widget/tab_selected_highlighted" -> tab(g, x, y, w, h, color, path.contains(
                    "selected"), path.endsWith("highlighted"));
            // The vanilla tooltip sprites carry a 9px transparent margin on each side, so the box
            // is inset by 9 and shrunk by 18 to fit the visible area.
            case "tooltip/background" -> RenderUtil.roundedRect(g, x + 9, y + 9, w - 18, h - 18, 4, tint(0xF0101014, color));
            case "tooltip/frame" -> RenderUtil.roundedOutline(g, x + 9, y + 9, w - 18, h - 18, 4, tint(Theme.accent(130), color));
            // Unknown paths return false so the caller still draws the vanilla sprite.
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean highlighted, boolean disabled) {
        // The radius is capped at half the height so short buttons don't get corners larger than
        // the shape, e.g. h = 6 gives r = 3.
        int r = Math.min(4, h / 2);
        // Disabled wins over highlighted; the caller never sees a hover state on a disabled
        // button.
        if (disabled) {
            RenderUtil.roundedRect(g, x, y, w, h, r, tint(0x8C1A1A20, color));
            RenderUtil.roundedOutline(g, x, y, w, h, r, tint(0x60262630, color));
            return;
        }
        if (highlighted) {
            // Hover fill is the base grey moved 18% toward the accent colour.
            RenderUtil.roundedRect(g, x, y, w, h, r, tint(ColorUtil.lerp(Theme.ELEMENT_HOVER, Theme.accent(), 0.18f), color));
            RenderUtil.roundedOutline(g, x, y, w, h, r, tint(Theme.accent(220), color));
        } else {
            RenderUtil.roundedRect(g, x, y, w, h, r, tint(0xE61F1F26, color));
            RenderUtil.roundedOutline(g, x, y, w, h, r, tint(Theme.BORDER, color));
        }
    }

    private static void textField(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean focused) {
        int r = Math.min(4, h / 2);
        RenderUtil.roundedRect(g, x, y, w, h, r, tint(0xF0141418, color));
        RenderUtil.roundedOutline(g, x, y, w, h, r, tint(focused ? Theme.accent(230) : Theme.BORDER, color));
    }

    // The track and the handle arrive as separate sprites. The last drawn track
    // is remembered so a handle lying inside it can fill the track up to the knob.
    private static int trackX, trackY, trackW, trackH;

    private static void sliderTrack(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean highlighted) {
        int r = Math.min(4, h / 2);
        RenderUtil.roundedRect(g, x, y, w, h, r, tint(0xE6191920, color));
        RenderUtil.roundedOutline(g, x, y, w, h, r, tint(highlighted ? Theme.accent(200) : Theme.BORDER, color));
        trackX = x;
        trackY = y;
        trackW = w;
        trackH = h;
    }

    private static void sliderHandle(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean highlighted) {
        int accent = highlighted ? ColorUtil.brighten(Theme.accent(), 0.15f) : Theme.accent();
        int knobX = x + w / 2;
        // The handle counts as belonging to the last track only if it has the same row and height
        // and lies fully inside it horizontally; otherwise no fill is drawn.
        boolean ownTrack = trackY == y && trackH == h && x >= trackX && x + w <= trackX + trackW;
        // fill the part of the track left of the knob, with an accent line along its bottom
        if (ownTrack && knobX > trackX + 1) {
            RenderUtil.roundedRect(g, trackX + 1, y + 1, knobX - trackX - 1, h - 2, Math.min(3, h / 2), tint(ColorUtil.withAlpha(accent,
                    56), color));
            g.fill(trackX + 3, y + h - 3, knobX, y + h - 1, tint(ColorUtil.withAlpha(accent, 192), color));
        }
        // the knob itself: a clean vertical bar
        RenderUtil.roundedRect(g, knobX - 1, y + 3, 3, h - 6, 1, tint(accent, color));
    }

    private static void checkbox(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean selected, boolean highlighted) {
        // Uses h / 3, unlike the other widgets, so the checkbox keeps flatter sides, e.g. h = 9
        // gives r = 3.
        int r = Math.min(4, h / 3);
        if (selected) {
            RenderUtil.roundedRect(g, x, y, w, h, r, tint(highlighted ? ColorUtil.brighten(Theme.accent(), 0.15f) : Theme.accent(),
                    color));
            int c = tint(0xFFFFFFFF, color);
            // Stroke thickness grows with size, at least 1px, e.g. w = 18 gives s = 2.
            int s = Math.max(1, w / 9);
            int cx = x + w / 4, cy = y + h / 2;
            // The short stroke of the tick runs down and to the right from a quarter of the width,
            // one pixel step per iteration.
            for (int i = 0; i < w / 5; i++) {
                g.fill(cx + i, cy + i - s / 2, cx + i + s + 1, cy + i + s, c);
            }
            // The long stroke starts where the short one ends, w / 5 to the right and below, and
            // rises for w / 3 steps.
            int mx = cx + w / 5, my = cy + w / 5;
            for (int i = 0; i < w / 3; i++) {
                g.fill(mx + i, my - i - s / 2, mx + i + s + 1, my - i + s, c);
            }
        } else {
            RenderUtil.roundedRect(g, x, y, w, h, r, tint(0xF0141418, color));
            RenderUtil.roundedOutline(g, x, y, w, h, r, tint(highlighted ? Theme.accent(220) : Theme.BORDER, color));
        }
    }

    private static void tab(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean selected, boolean highlighted) {
        // An unselected tab that isn't hovered draws nothing, so only the background behind it
        // shows.
        if (selected) {
            RenderUtil.roundedRect(g, x + 1, y + 1, w - 2, h - 2, 4, tint(0xC01F1F26, color));
            g.fill(x + 4, y + h - 2, x + w - 4, y + h, tint(Theme.accent(), color));
        } else if (highlighted) {
            RenderUtil.roundedRect(g, x + 1, y + 1, w - 2, h - 2, 4, tint(0x80262630, color));
        }
    }

    /** Menu background, list background, tab header and separator textures. */
    public static boolean texture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        // Same rule as sprite(): only vanilla textures are replaced, and false means the caller
        // blits as usual.
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        switch (id.getPath()) {
            case "textures/gui/menu_background.png" -> g.fill(x, y, x + w, y + h, 0xB00B0B0E);
            case "textures/gui/inworld_menu_background.png" -> g.fill(x, y, x + w, y + h, 0x900B0B0E);
            case "textures/gui/menu_list_background.png" -> g.fill(x, y, x + w, y + h, 0x70060608);
            case "textures/gui/inworld_menu_list_background.png" -> g.fill(x, y, x + w, y + h, 0x60060608);
            case "textures/gui/tab_header_background.png" -> g.fill(x, y, x + w, y + h, 0xC00E0E12);
            // Header separators sit on the bottom row of their area, footer separators on the top
            // row.
            case "textures/gui/header_separator.png", "textures/gui/inworld_header_separator.png" ->
                separator(g, x, y + h - 1, w);
            case "textures/gui/footer_separator.png", "textures/gui/inworld_footer_separator.png" -> separator(g, x, y, w);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void separator(GuiGraphicsExtractor g, int x, int y, int w) {
        int accent = Theme.accent();
        // Two half gradients meet at the middle, fading in to alpha 144 and out again; the second
        // half takes w - w / 2 so odd widths lose no pixel, e.g. w = 101 gives 50 + 51.
        int mid = x + w / 2;
        RenderUtil.horizontalGradient(g, x, y, w / 2, 1, ColorUtil.withAlpha(accent, 16), ColorUtil.withAlpha(accent, 144));
        RenderUtil.horizontalGradient(g, mid, y, w - w / 2, 1, ColorUtil.withAlpha(accent, 144), ColorUtil.withAlpha(accent, 16));
    }

    /** Draws an accent selection highlight, stronger when focused. */
    public static void selection(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        RenderUtil.roundedRect(g, x, y, w, h, 4, Theme.accent(focused ? 45 : 28));
        RenderUtil.roundedOutline(g, x, y, w, h, 4, focused ? Theme.accent(230) : Theme.accent(120));
    }

    /* ===================== backgrounds ===================== */

    /** Replaces the flat vanilla backdrop with a living gradient + two drifting glows. */
    public static void background(GuiGraphicsExtractor g, int width, int height) {
        RenderUtil.verticalGradient(g, 0, 0, width, height, 0xFF0D0B14, 0xFF060608);
        // Wall-clock seconds drive the glows, so their drift continues across screens and does not
        // depend on frame rate.
        double t = System.currentTimeMillis() / 1000.0;
        int accent = Theme.accent();
        // Each glow wobbles a few percent around a fixed spot of the screen, e.g. the first stays
        // within 18% to 26% of the width; the low, unequal frequencies keep the motion slow and
        // non-repeating.
        glow(g, (int) (width * (0.22 + 0.04 * Math.sin(t * 0.21))), (int) (height * (0.30 + 0.05 * Math.cos(t * 0.17))),
                Math.max(width, height) / 3, accent);
        glow(g, (int) (width * (0.80 + 0.04 * Math.cos(t * 0.19))), (int) (height * (0.75 + 0.05 * Math.sin(t * 0.23))),
                Math.max(width, height) / 4, ColorUtil.lerp(accent, 0xFF3B82F6, 0.5f));
    }

    private static void glow(GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        // Glows are always drawn at alpha 46, whatever alpha the given colour has.
        RenderUtil.glow(g, cx, cy, radius, ColorUtil.withAlpha(color, 46));
    }
}
