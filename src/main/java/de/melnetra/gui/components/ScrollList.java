/*
 * Lays out child components in a vertical column each frame and draws them inside a clipped
 * viewport shifted by an animated scroll offset, with a thin scrollbar on the right when the
 * content is taller than the viewport. Layout happens only in render: each shown child gets its
 * bounds there, so the input handlers hit-test against last frame's positions, and the content
 * height measured in one frame bounds the scroll clamp of the next. Clicks and scrolls go to shown
 * children, releases and drags go to every child, and key and character input goes only to
 * children that report capturing keys.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Vertically scrolling list with a slim scrollbar and edge clipping (scissor).
 * Rows lying fully outside the visible area are not rendered.
 */
public class ScrollList extends Component {

    /**
     * Kept in display order; children hidden by isShown take up no vertical space.
     */
    private final List<Component> children = new ArrayList<>();
    private final int spacing;

    /**
     * Eased toward targetScroll in render; its rounded value is the pixel offset applied to every
     * row.
     */
    private final Animation scroll = new Animation(0.0f, 18.0f);
    /**
     * The wheel may push this outside the valid range; render clamps it to 0..maxScroll() before
     * using it.
     */
    private double targetScroll;
    /**
     * Measured by the previous render, so it stays 0 until the first frame and the list cannot
     * scroll before then.
     */
    private int contentHeight;

    public ScrollList(int spacing) {
        this.spacing = spacing;
    }

    public void clear() {
        this.children.clear();
    }

    public <C extends Component> C add(C component) {
        this.children.add(component);
        return component;
    }

    public List<Component> getChildren() {
        return children;
    }

    /**
     * Sets the target back to the top and calls snap on the animation, whereas wheel scrolling
     * only moves the target.
     */
    public void resetScroll() {
        this.targetScroll = 0;
        this.scroll.snap(0);
    }

    /**
     * Non-setting components are always shown; setting rows follow their setting's visibility.
     */
    private static boolean isShown(Component component) {
        return !(component instanceof SettingComponent<?> sc) || sc.getSetting().isVisible();
    }

    /**
     * For example, a 100 px viewport over 250 px of content allows offsets 0..150; content shorter
     * than the viewport gives 0.
     */
    private int maxScroll() {
        return Math.max(0, this.contentHeight - this.height);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The clamp runs here because contentHeight only becomes known during rendering.
        this.targetScroll = Math.max(0, Math.min(maxScroll(), this.targetScroll));
        this.scroll.setTarget((float) this.targetScroll);
        int offset = Math.round(this.scroll.get());

        // Uses last frame's content height; when a bar is needed, rows lose 6 px of width so they
        // do not overlap the 3 px bar at the right edge.
        boolean scrollbar = this.contentHeight > this.height;
        int innerWidth = this.width - (scrollbar ? 6 : 0);

        g.enableScissor(this.x, this.y, this.x + this.width, this.y + this.height);
        int cy = this.y - offset;
        int total = 0;
        // When the cursor is outside the list, children get a far off-screen y so rows clipped at
        // the edges do not show hover.
        boolean mouseInside = this.isHovered(mouseX, mouseY);
        for (Component child : this.children) {
            if (!isShown(child)) {
                continue;
            }
            int h = child.getPreferredHeight();
            // Bounds are set even for rows that are not drawn, so clicks and scroll hit tests stay
            // consistent with the layout.
            child.setBounds(this.x, cy, innerWidth, h);
            // Rows that are only partly inside the viewport are still drawn; the scissor clips the
            // overflow.
            if (cy + h >= this.y && cy <= this.y + this.height) {
                child.render(g, mouseX, mouseInside ? mouseY : -10000, delta);
            }
            cy += h + this.spacing;
            total += h + this.spacing;
        }
        g.disableScissor();

        // Spacing is only between rows: three 26 px rows with spacing 4 give 90 - 4 = 86; an empty
        // list gives 0.
        this.contentHeight = Math.max(0, total - this.spacing);

        if (scrollbar) {
            // The thumb scales with the visible fraction but never drops below 16 px: 100 px over
            // 250 px content gives round(100 * 0.4) = 40.
            int barH = Math.max(16, Math.round(this.height * ((float) this.height / this.contentHeight)));
            // With height 100, thumb 40 and maxScroll 150, offset 75 puts the thumb at y +
            // round(60 * 0.5) = y + 30; max(1, …) avoids division by zero.
            int barY = this.y + Math.round((this.height - barH) * ((float) offset / Math.max(1, maxScroll())));
            RenderUtil.roundedRect(g, this.x + this.width - 3, this.y, 3, this.height, 1, Theme.ELEMENT);
            RenderUtil.roundedRect(g, this.x + this.width - 3, barY, 3, barH, 1, Theme.accent(180));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = this.isHovered(mouseX, mouseY);
        boolean handled = false;
        for (Component child : this.children) {
            if (!isShown(child)) {
                continue;
            }
            if (!inside) {
                // Click landed outside this list: send capturing children an off-screen click so they lose focus
                if (child.isCapturingKeys()) {
                    child.mouseClicked(-10000, -10000, button);
                }
                continue;
            }
            // Only the first child that accepts the click gets it; later key-capturing children
            // receive an off-screen click so they drop focus.
            if (!handled && child.mouseClicked(mouseX, mouseY, button)) {
                handled = true;
            } else if (child.isCapturingKeys()) {
                child.mouseClicked(-10000, -10000, button);
            }
        }
        return handled;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Forwarded to every child, including hidden ones, without a hit test.
        for (Component child : this.children) {
            child.mouseReleased(mouseX, mouseY, button);
        }
    }

    @Override
    public void mouseDragged(double mouseX, double mouseY, int button) {
        for (Component child : this.children) {
            child.mouseDragged(mouseX, mouseY, button);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!this.isHovered(mouseX, mouseY)) {
            return false;
        }
        for (Component child : this.children) {
            // A hovered child that consumes the scroll takes priority over scrolling the list.
            if (isShown(child) && child.isHovered(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }
        // Each wheel unit moves 24 px, upward for positive amounts; the result is clamped on the
        // next render, and the event is consumed even at a limit.
        this.targetScroll -= amount * 24;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        for (Component child : this.children) {
            // Only key-capturing children see the event, and the first one that handles it stops
            // the search.
            if (child.isCapturingKeys() && child.keyPressed(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        for (Component child : this.children) {
            if (child.isCapturingKeys() && child.charTyped(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCapturingKeys() {
        // Checks every child, including ones hidden by isShown.
        for (Component child : this.children) {
            if (child.isCapturingKeys()) {
                return true;
            }
        }
        return false;
    }
}
