/*
 * Draws a line of text inside a panel, read from a supplier on each render. Headers are 16 pixels
 * tall with an accent bar and untrimmed text. Plain lines are 11 pixels tall and trimmed to the
 * component width.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Section headers and informational text inside a panel. */
public class Label extends Component {

    private final Supplier<String> text;
    private final int color;
    private final boolean header;

    public Label(String text, boolean header) {
        // The short constructor picks the text colour from the header flag.
        this(() -> text, header ? Theme.TEXT : Theme.TEXT_DIM, header);
    }

    public Label(Supplier<String> text, int color, boolean header) {
        this.text = text;
        this.color = color;
        this.header = header;
        this.height = header ? 16 : 11;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (header) {
            RenderUtil.rect(g, x, y + 4, 2, 9, Theme.accent());
            RenderUtil.text(g, text.get(), x + 6, y + 5, color);
        } else {
            RenderUtil.text(g, RenderUtil.trim(text.get(), width), x + 2, y + 1, color);
        }
    }
}
