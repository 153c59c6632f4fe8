package de.melnetra.hud;

import de.melnetra.gui.RenderUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Base for the simple multi-line name/value overlays. Subclasses only provide
 * the lines; this handles layout and rendering - label in the label colour,
 * value in its own or the text colour, one line per row.
 */
public abstract class LinesHUDElement extends HUDElement {

    /**
     * A valueColor of 0 means use the element's text colour, so fully transparent black cannot be
     * picked as a value colour.
     */
    public record Line(String label, String value, int valueColor) {
        public Line(String label, String value) {
            this(label, value, 0);
        }
    }

    protected static final int LINE_HEIGHT = 10;

    protected LinesHUDElement(String id, String displayName, double defaultX, double defaultY) {
        super(id, displayName, defaultX, defaultY);
    }

    protected abstract List<Line> getLines(boolean preview);

    // line lists cached once per frame, per preview flag, so the width pass
    // and the render pass don't each rebuild them
    private final List<Line>[] cachedLines = new List[2];
    private final int[] cachedFrame = {-1, -1};

    private List<Line> lines(boolean preview) {
        int i = preview ? 1 : 0;
        // Rebuilt once per frame number; the null check covers the first call.
        if (cachedLines[i] == null || cachedFrame[i] != frame()) {
            cachedLines[i] = getLines(preview);
            cachedFrame[i] = frame();
        }
        return cachedLines[i];
    }

    @Override
    public int getWidth() {
        int max = 0;
        // Width is measured from the preview lines, not the live ones, so the box size, and with
        // it the position, stays fixed while the live values change.
        for (Line line : lines(true)) {
            int w = RenderUtil.width(line.label().isEmpty()
                    ? line.value()
                    : line.label() + " " + line.value());
            max = Math.max(max, w);
        }
        return max + PADDING * 2;
    }

    @Override
    public int getHeight() {
        // An element with no lines still keeps one row of height; the -2 trims the space below the
        // last row, e.g. 3 lines give 3 * 10 + 8 - 2 = 36.
        return Math.max(1, lines(true).size()) * LINE_HEIGHT + PADDING * 2 - 2;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
        int y = PADDING;
        for (Line line : lines(preview)) {
            int x = PADDING;
            if (!line.label().isEmpty()) {
                String label = line.label() + " ";
                text(g, label, x, y, labelColor());
                x += RenderUtil.width(label);
            }
            text(g, line.value(), x, y, line.valueColor() == 0 ? textColor.getColor() : line.valueColor());
            y += LINE_HEIGHT;
        }
    }
}
