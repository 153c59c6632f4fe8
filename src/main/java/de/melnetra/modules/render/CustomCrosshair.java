/*
 * Draws a replacement crosshair from filled rectangles around the GUI centre. shouldRender reports
 * whether to draw (module enabled and camera in first person), and render does the drawing. The
 * colour switches to the theme accent while an entity is under the crosshair. Every shape is made
 * through bar, which can put a translucent dark border behind each piece.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Replaces the vanilla crosshair with a configurable drawing. */
public class CustomCrosshair extends de.melnetra.modules.Module {

    private final ModeSetting style = add(new ModeSetting(
            "Style", "Crosshair shape", "Cross", "Cross", "Dot", "Circle", "T-Shape", "Square"));
    private final ColorSetting color = add(new ColorSetting(
            "Color", "Crosshair colour", 0xFFFFFFFF, true));
    private final BooleanSetting accentOnEntity = add(new BooleanSetting(
            "Highlight Entities", "Use the accent colour when aiming at an entity", true));
    private final NumberSetting size = add(new NumberSetting(
            "Size", "Length of the arms", 5, 1, 15, 1));
    private final NumberSetting gap = add(new NumberSetting(
            "Gap", "Space in the centre", 2, 0, 10, 1));
    private final NumberSetting thickness = add(new NumberSetting(
            "Thickness", "Line thickness", 1, 1, 4, 1));
    private final BooleanSetting outline = add(new BooleanSetting(
            "Outline", "Black outline for visibility", true));
    private final BooleanSetting centerDot = add(new BooleanSetting(
            "Center Dot", "Draw a dot in the centre", false));

    public CustomCrosshair() {
        super("Custom Crosshair", "Replace the vanilla crosshair", Category.RENDER);
    }

    public boolean shouldRender() {
        return isEnabled() && mc.options.getCameraType().isFirstPerson();
    }

    public void render(GuiGraphicsExtractor g) {
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        int col = accentOnEntity.isEnabled() && mc.crosshairPickEntity != null ? Theme.accent() : color.getColor();
        int t = thickness.getInt();
        int s = size.getInt();
        int gp = gap.getInt();
        // Integer halving centres odd thicknesses exactly: with t = 3, pieces cover cx-1 to cx+1.
        // Even thicknesses end up one pixel off-centre.
        int half = t / 2;

        switch (style.get()) {
            // The dot ignores size and gap. Its side is t + 2, so t = 1 gives a 3x3 square
            // starting at cx-1.
            case "Dot" -> bar(g, cx - half - 1, cy - half - 1, t + 2, t + 2, col);
            case "Circle" -> {
                // The radius is size plus gap, which is 7 with the defaults, and 60 small squares
                // are drawn around it. The early return skips the shared centre-dot line below
                // after drawing the dot here.
                int r = s + gp;
                // Drawn as small squares every 6 degrees along the circle.
                for (int i = 0; i < 360; i += 6) {
                    double a = Math.toRadians(i);
                    int px = (int) Math.round(cx + Math.cos(a) * r);
                    int py = (int) Math.round(cy + Math.sin(a) * r);
                    bar(g, px - half, py - half, t, t, col);
                }
                if (centerDot.isEnabled()) bar(g, cx - half, cy - half, t, t, col);
                return;
            }
            case "Square" -> {
                // The top and bottom edges span the full 2r + t width. The side edges start t
                // below the top and are 2r - t tall, ending where the bottom edge begins, so the
                // corners are not drawn twice.
                int r = s + gp;
                bar(g, cx - r, cy - r, r * 2 + t, t, col);
                bar(g, cx - r, cy + r, r * 2 + t, t, col);
                bar(g, cx - r, cy - r + t, t, r * 2 - t, col);
                bar(g, cx + r, cy - r + t, t, r * 2 - t, col);
            }
            default -> {
                // Covers Cross, T-Shape and any other style. The left arm ends at cx-gp-1 and the
                // right arm starts at cx+gp+1, so gap 2 leaves columns cx-2 to cx+2 clear; the
                // vertical arms mirror this.
                bar(g, cx - gp - s, cy - half, s, t, col);   // left arm
                bar(g, cx + gp + 1, cy - half, s, t, col);   // right arm
                bar(g, cx - half, cy + gp + 1, t, s, col);   // lower arm (always present)
                // T-Shape differs from Cross only by leaving out the upper arm.
                if (!style.is("T-Shape")) bar(g, cx - half, cy - gp - s, t, s, col);
            }
        }
        if (centerDot.isEnabled()) bar(g, cx - half, cy - half, t, t, col);
    }

    private void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, int col) {
        // The border is 1 px larger on every side and drawn first, so the fill covers all of it
        // except a 1 px frame.
        if (outline.isEnabled()) RenderUtil.rect(g, x - 1, y - 1, w + 2, h + 2, 0xB0000000);
        RenderUtil.rect(g, x, y, w, h, col);
    }
}
