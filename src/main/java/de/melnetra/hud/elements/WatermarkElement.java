/*
 * Draws the watermark HUD element: a small accent-coloured pill, then "Ey" in the accent colour,
 * "Client" in the element's text colour and, when showVersion is on, the version in dim text.
 * getWidth adds up the widths of the same three text parts plus 14 pixels. Because both getWidth
 * and renderContent read showVersion, the box grows or shrinks with the version text.
 */
package de.melnetra.hud.elements;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.hud.HUDElement;
import de.melnetra.settings.BooleanSetting;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class WatermarkElement extends HUDElement {
    /** Whether the version is appended. */
    public final BooleanSetting showVersion = setting(new BooleanSetting("Show Version", "Display the client version", true));

    public WatermarkElement() { super("watermark", "MelneTra Watermark", 0, 0); }

    private String version() { return showVersion.isEnabled() ? " " + MelneTra.VERSION : ""; }

    @Override
    public int getWidth() { return RenderUtil.width("Ey") + RenderUtil.width("Client") + RenderUtil.width(version()) + 8 + 6; }

    @Override
    public int getHeight() { return RenderUtil.font().lineHeight + 8 - 1; }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
        int accent = Theme.accent();
        // Small accent pill before the logo.
        RenderUtil.roundedRect(g, 3, 4, 2, getHeight() - 8 + 1, 1, accent);

        // Text starts at x 9, past the pill's right edge at x 5. Each part then moves x on by its
        // own rendered width, so the three parts sit flush.
        int x = 9;
        text(g, "Ey", x, 4, accent);
        x += RenderUtil.width("Ey");
        text(g, "Client", x, 4, textColor.getColor());
        x += RenderUtil.width("Client");
        if (showVersion.isEnabled()) text(g, version(), x, 4, Theme.TEXT_DIM);
    }
}
