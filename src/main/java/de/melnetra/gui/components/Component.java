package de.melnetra.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Base of every GUI element: public bounds that parents lay out each frame, rendering, and
 * input callbacks that do nothing unless a subclass overrides them.
 */
public abstract class Component {

    /**
     * Public and mutable so a parent can place children directly each frame; setBounds only sets
     * all four in one call.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /**
     * The base returns false from every callback that reports a result; release and drag report
     * nothing and do nothing here.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        return false;
    }

    public void mouseReleased(double mx, double my, int button) {
    }

    public void mouseDragged(double mx, double my, int button) {
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Whether this element takes keyboard input right now (a focused field, a keybind waiting for a key). */
    public boolean isCapturingKeys() {
        return false;
    }

    /** Whether the point lies inside the bounds, right and bottom edges excluded. */
    public boolean isHovered(double mx, double my) {
        // A width or height of 0 or less gives false for every point, so an element laid out empty
        // is never hovered.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /** The height a parent list gives this element; by default its current height. */
    public int getPreferredHeight() {
        return height;
    }
}
