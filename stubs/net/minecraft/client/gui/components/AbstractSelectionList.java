// Stand-in for the game's scrolling entry list (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

import de.melnetra.mixin.AbstractSelectionListAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Entries stacked top to bottom from y, each as wide as the list; one may be selected. No scrolling. */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> implements AbstractSelectionListAccessor {
    private final int width;
    private final int y;
    private final int defaultEntryHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;

    protected AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int defaultEntryHeight) {
        this.width = width;
        this.y = y;
        this.defaultEntryHeight = defaultEntryHeight;
    }

    public List<E> children() {
        return Collections.unmodifiableList(children);
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected void addEntry(E entry) {
        addEntry(entry, defaultEntryHeight);
    }

    protected void addEntry(E entry, int entryHeight) {
        ((Entry<?>) entry).height = entryHeight;
        children.add(entry);
        layout();
    }

    protected void swap(int first, int second) {
        Collections.swap(children, first, second);
        layout();
    }

    private void layout() {
        int top = y;
        for (Entry<?> entry : children) {
            // Rows start at x 0 and span the whole list width; the game centres them at its
            // narrower row width.
            entry.x = 0;
            entry.y = top;
            entry.width = width;
            top += entry.height;
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (E entry : children) {
            // The selected entry is always outlined as focused (white); the game uses the grey
            // outline when the list is not focused.
            if (entry == selected) extractSelection(graphics, entry, -1);
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), partialTick);
        }
    }

    /** Outlines the selected entry; an outline colour of -1 means focused (white). */
    protected void extractSelection(GuiGraphicsExtractor graphics, Entry<?> entry, int outlineColor) {
        int color = outlineColor == -1 ? 0xFFFFFFFF : 0xFF808080;
        int x1 = entry.getX();
        int y1 = entry.getY();
        int x2 = x1 + entry.getWidth();
        int y2 = y1 + entry.getHeight();
        graphics.fill(x1, y1, x2, y2, color);
        graphics.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, 0xFF000000);
    }

    /** Selects the entry under the mouse and passes the click to it. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button selects an entry here; the game's list reacts only to the left button.
        for (E entry : children) {
            if (entry.isMouseOver(event.x(), event.y())) {
                setSelected(entry);
                entry.mouseClicked(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return selected != null && selected.keyPressed(event);
    }

    @Override
    public void melnetra$swap(int first, int second) {
        swap(first, second);
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The content area is the row inset by 2 px on each side. */
        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }

        public int getContentHeight() {
            return height - 4;
        }

        public int getContentRight() {
            return getContentX() + getContentWidth();
        }

        boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering,
                float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public boolean keyPressed(KeyEvent event) {
            return false;
        }
    }
}
