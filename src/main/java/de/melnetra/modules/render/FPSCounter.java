/*
 * Registers a text HUD element that reports mc.getFps(). With Color Coded on, the element draws
 * the label and value itself instead of using the inherited rendering, and tints the value by how
 * close the frame rate is to 144.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shows the current frame rate, optionally colour-coded. */
public class FPSCounter extends de.melnetra.modules.Module {

    private final BooleanSetting colorCoded =
            add(new BooleanSetting("Color Coded", "Colour the value depending on the frame rate", false));

    public FPSCounter() {
        super("FPS Counter", "Displays your frames per second", Category.RENDER, true);
        hud(new TextHUDElement("fps", "FPS", 0.005, 0.07) {
            @Override protected String getLabel() { return "FPS"; }
            @Override protected String getValue(boolean preview) { return String.valueOf(mc.getFps()); }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                // With colouring off, the inherited text layout is used unchanged, so the custom
                // drawing below only runs for the coloured variant.
                if (!colorCoded.isEnabled()) { super.renderContent(g, preview); return; }
                String label = showLabel.isEnabled() ? "FPS " : "";
                text(g, label, 4, 4, labelColor());
                int x = 4 + RenderUtil.width(label);
                // The frame rate divided by 144, capped at 1, feeds healthColor: 72 FPS gives 0.5,
                // and anything at or above 144 gives 1.
                text(g, value(preview), x, 4, ColorUtil.healthColor(Math.min(1F, mc.getFps() / 144F)));
            }
        });
    }
}
