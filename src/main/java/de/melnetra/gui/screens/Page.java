package de.melnetra.gui.screens;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.components.Component;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A section of the client GUI with a title and an icon.
 */
public abstract class Page extends Component {

    private final String title;
    private final String icon;

    protected Page(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    /** Called whenever this page becomes visible. */
    public void onOpen() {
    }

    /** Called whenever this page is hidden again. */
    public void onClose() {
    }

    /** Draws the page header: title plus an optional subtitle. */
    protected void drawHeader(GuiGraphicsExtractor g, String subtitle) {
        // The title is drawn at 1.4× scale at the page origin.
        RenderUtil.scaledText(g, title, x, y, 1.4f, Theme.TEXT, false);
        // With a null subtitle only the title is drawn, leaving y + 15 free for the page's own
        // content.
        if (subtitle != null) {
            RenderUtil.text(g, RenderUtil.trim(subtitle, width), x, y + 15, Theme.TEXT_DIM);
        }
    }
}
