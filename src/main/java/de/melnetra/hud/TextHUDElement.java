package de.melnetra.hud;

import de.melnetra.gui.RenderUtil;
import de.melnetra.settings.BooleanSetting;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** HUD element that renders "label value" text (e.g. "FPS 144"). */
public abstract class TextHUDElement extends HUDElement {
    public final BooleanSetting showLabel = setting(new BooleanSetting("Show Label", "Show the label in front of the value", true));

    protected TextHUDElement(String id, String displayName, double defaultX, double defaultY) { super(id, displayName, defaultX, defaultY); }

    /** Short label, e.g. "FPS". */
    protected abstract String getLabel();

    /** Current value as text, e.g. "144". */
    protected abstract String getValue(boolean preview);

    // A HUD element may read the value twice per frame (width + render). It is sampled once per
    // frame-counter step so repeated reads within a frame return the same text.
    private final String[] cachedValue = new String[2];
    /**
     * -1 never equals a real frame count, so the first read of each slot always samples getValue.
     */
    private final int[] cachedFrame = {-1, -1};

    /** getValue, cached per frame and preview/live state. Prefer this over calling getValue directly. */
    protected final String value(boolean preview) {
        // Slot 1 holds the preview value and slot 0 the live one, so a preview read never hands
        // its text to a live read in the same frame.
        int key = preview ? 1 : 0;
        // A null cached value is sampled again even within the same frame.
        if (cachedValue[key] == null || cachedFrame[key] != frame()) {
            cachedValue[key] = getValue(preview);
            cachedFrame[key] = frame();
        }
        return cachedValue[key];
    }

    private String labelPart() { return showLabel.isEnabled() ? getLabel() + " " : ""; }

    /**
     * Width is measured from the preview value, so the box fits the preview text rather than the
     * live text.
     */
    @Override
    public int getWidth() { return RenderUtil.width(labelPart()) + RenderUtil.width(value(true)) + 8; }

    @Override
    public int getHeight() { return RenderUtil.font().lineHeight + 8 - 1; }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
        String label = labelPart();
        int x = PADDING;
        // The value starts right after the label; with the label hidden it starts at the 4px
        // padding.
        if (!label.isEmpty()) { text(g, label, x, PADDING, labelColor()); x += RenderUtil.width(label); }
        text(g, value(preview), x, PADDING, textColor.getColor());
    }
}
