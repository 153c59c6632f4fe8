/*
 * Shows a colour setting as a swatch row that, when toggled, eases open a 74-pixel HSV picker
 * panel. The component keeps its own hue, saturation and value because an RGB colour loses its hue
 * once saturation or brightness reaches zero. While no drag is active, it re-reads these values
 * from the setting. mouseClicked picks a drag target: the field, the hue strip or the alpha strip.
 * drag() then writes the result back on the click, on each drag event and on every render until
 * release.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.settings.ColorSetting;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A color swatch that expands into an HSV picker on click: a saturation and
 * brightness field, a hue strip, an optional alpha strip, and one-click
 * buttons for {@code Use Accent} and {@code Reset}.
 */
public class ColorComponent extends SettingComponent<ColorSetting> {

    private static final int PICKER = 64;
    /**
     * Height the open panel adds: the 64-pixel picker plus 2 pixels above and 8 below.
     */
    private static final int EXPANDED_EXTRA = PICKER + 10;

    private boolean expanded;
    private final Animation expand = new Animation(0, 14f);
    /** 0 none, 1 sat/brightness, 2 hue, 3 alpha */
    private int dragging;

    /**
     * Working HSV copy; the hue survives greys and blacks that the stored RGB colour cannot
     * express.
     */
    private float hue, sat, val;

    public ColorComponent(ColorSetting setting) {
        super(setting);
        syncFromSetting();
    }

    private void syncFromSetting() {
        float[] hsv = ColorUtil.rgbToHsv(setting.getColor());
        // Keep the hue when the color desaturates so dragging brightness to the
        // floor doesn't snap the hue rail back to red.
        if (hsv[1] > 0.001f && hsv[2] > 0.001f) hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
    }

    @Override
    protected int controlWidth() {
        return 30;
    }

    @Override
    public int getPreferredHeight() {
        // Height follows the ease; for example, halfway open adds round(74 * 0.5) = 37 pixels, so
        // the parent layout grows smoothly.
        return ROW_HEIGHT + Math.round(EXPANDED_EXTRA * expand.get());
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Follow external changes (presets, other pickers) while not dragging
        if (dragging == 0) syncFromSetting();
        else drag(mx, my);

        height = getPreferredHeight();
        renderRow(g, mx, my);

        int color = setting.getColor();

        // The collapsed swatch sits in the title row of the setting
        int sx = x + width - 37;
        int sy = y + 6;
        drawChecker(g, sx, sy, 30, 14);
        RenderUtil.roundedRect(g, sx, sy, 30, 14, 3, color);
        RenderUtil.roundedOutline(g, sx, sy, 30, 14, 3, expanded ? Theme.accent() : Theme.BORDER);

        float e = expand.get();
        // Below 5% open, the panel is too small to show, so only the row is drawn.
        if (e < 0.05f) return;

        int top = y + ROW_HEIGHT;
        // Clips the panel to the animated height, so it is revealed gradually instead of spilling
        // past the row while it opens or closes.
        g.enableScissor(x, top, x + width, y + height);

        int px = x + 7;
        int py = top + 2;

        // Saturation / value field for the current hue
        int pure = ColorUtil.hsvToRgb(hue, 1f, 1f);
        // Draws 2-pixel columns that run from white to the pure hue across the field, each fading
        // to black downward; for example, column 32 has saturation 32/63, about 0.51.
        for (int i = 0; i < PICKER; i += 2) {
            int topColor = ColorUtil.lerp(0xFFFFFFFF, pure, i / (float) (PICKER - 1));
            g.fillGradient(px + i, py, px + i + 2, py + PICKER, topColor, 0xFF000000);
        }
        // The marker maps saturation 0..1 across and value 1..0 down the 63-pixel span, the same
        // mapping drag() inverts.
        int cx = px + Math.round(sat * (PICKER - 1));
        int cy = py + Math.round((1f - val) * (PICKER - 1));
        RenderUtil.outline(g, cx - 2, cy - 2, 5, 5, 0xFFFFFFFF);

        // Hue strip
        int hx = px + PICKER + 6;
        for (int i = 0; i < PICKER; i++) {
            RenderUtil.rect(g, hx, py + i, 10, 1, ColorUtil.hsvToRgb(i / (float) PICKER, 1f, 1f));
        }
        int hy = py + Math.round(hue * (PICKER - 1));
        RenderUtil.outline(g, hx - 1, hy - 1, 12, 3, 0xFFFFFFFF);

        // Alpha strip
        int infoX = hx + 16;
        if (setting.allowsAlpha()) {
            int ax = hx + 16;
            drawChecker(g, ax, py, 10, PICKER);
            // Opaque at the top and transparent at the bottom, matching the marker below, which
            // puts alpha 255 at the top edge.
            g.fillGradient(ax, py, ax + 10, py + PICKER, ColorUtil.withAlpha(color, 255), ColorUtil.withAlpha(color, 0));
            int ay = py + Math.round((1f - ColorUtil.alpha(color) / 255f) * (PICKER - 1));
            RenderUtil.outline(g, ax - 1, ay - 1, 12, 3, 0xFFFFFFFF);
            infoX = ax + 16;
        }

        // Hex readout and the two quick buttons
        RenderUtil.text(g, String.format("#%08X", color), infoX, py + 2, Theme.TEXT);
        RenderUtil.text(g, "A " + ColorUtil.alpha(color), infoX, py + 13, Theme.TEXT_DIM);
        // These offsets must stay in step with the hit tests in mouseClicked, which recompute the
        // same positions.
        drawQuickButton(g, mx, my, infoX, py + 30, "Use Accent");
        drawQuickButton(g, mx, my, infoX, py + 47, "Reset");
        g.disableScissor();
    }

    private void drawQuickButton(GuiGraphicsExtractor g, int mx, int my, int bx, int by, String label) {
        int w = RenderUtil.width(label) + 10;
        boolean hovered = RenderUtil.hovered(mx, my, bx, by, w, 14);
        RenderUtil.roundedRect(g, bx, by, w, 14, 3, hovered ? Theme.ELEMENT_HOVER : Theme.ELEMENT);
        RenderUtil.text(g, label, bx + 5, by + 3, hovered ? Theme.TEXT : Theme.TEXT_SECONDARY);
    }

    private static void drawChecker(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        RenderUtil.rect(g, x, y, w, h, 0xFFBDBDBD);
        for (int iy = 0; iy < h; iy += 4) {
            // Every other 4-pixel row starts 4 pixels in to form the checkerboard; tiles are
            // clipped at the right and bottom edges.
            for (int ix = (iy / 4 % 2) * 4; ix < w; ix += 8) {
                RenderUtil.rect(g, x + ix, y + iy, Math.min(4, w - ix), Math.min(4, h - iy), 0xFF7A7A7A);
            }
        }
    }

    private int pickerX() {
        return x + 7;
    }

    private int pickerY() {
        return y + ROW_HEIGHT + 2;
    }

    private void drag(double mx, double my) {
        int px = pickerX();
        int py = pickerY();
        // Positions map to 0..1 over PICKER - 1 pixels and are clamped, so dragging past an edge
        // pins the value at its limit.
        float fx = (float) Math.max(0, Math.min(1, (mx - px) / (PICKER - 1)));
        float fy = (float) Math.max(0, Math.min(1, (my - py) / (PICKER - 1)));
        switch (dragging) {
            case 1 -> { sat = fx; val = 1f - fy; }
            case 2 -> hue = Math.min(0.999f, fy);
            case 3 -> {
                // An alpha drag changes only the alpha byte and returns early, so the RGB is not
                // rebuilt from HSV.
                setting.set(ColorUtil.withAlpha(setting.getColor(), Math.round((1f - fy) * 255)));
                return;
            }
            default -> { return; }
        }
        int rgb = ColorUtil.hsvToRgb(hue, sat, val);
        // Rebuilds the RGB from the working HSV but keeps the current alpha, so hue and field
        // drags never touch transparency.
        setting.set(ColorUtil.withAlpha(rgb, ColorUtil.alpha(setting.getColor())));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isHovered(mx, my)) return false;

        // Any click in the title row toggles the panel, whichever button was used.
        if (my < y + ROW_HEIGHT) {
            expanded = !expanded;
            expand.setTarget(expanded ? 1f : 0f);
            SoundUtil.click();
            return true;
        }
        if (!expanded) return true;

        int px = pickerX();
        int py = pickerY();
        int hx = px + PICKER + 6;
        int ax = hx + 16;
        // Same layout as render: the info column moves 16 pixels further right when there is an
        // alpha strip.
        int infoX = setting.allowsAlpha() ? ax + 16 : hx + 16;

        if (RenderUtil.hovered(mx, my, px, py, PICKER, PICKER)) dragging = 1;
        else if (RenderUtil.hovered(mx, my, hx - 1, py, 12, PICKER)) dragging = 2;
        else if (setting.allowsAlpha() && RenderUtil.hovered(mx, my, ax - 1, py, 12, PICKER)) dragging = 3;
        else if (RenderUtil.hovered(mx, my, infoX, py + 30, RenderUtil.width("Use Accent") + 10, 14)) {
            setting.set(ColorUtil.withAlpha(Theme.accent(), ColorUtil.alpha(setting.getColor())));
            syncFromSetting();
            SoundUtil.click();
        } else if (RenderUtil.hovered(mx, my, infoX, py + 47, RenderUtil.width("Reset") + 10, 14)) {
            setting.reset();
            syncFromSetting();
            SoundUtil.click();
        }
        // Applies the press position at once, so a click without any movement still picks a
        // colour.
        if (dragging != 0) drag(mx, my);
        return true;
    }

    @Override
    public void mouseDragged(double mx, double my, int button) {
        if (dragging != 0) drag(mx, my);
    }

    @Override
    public void mouseReleased(double mx, double my, int button) {
        // Any release ends the drag, which lets render go back to syncing from the setting.
        dragging = 0;
    }
}
