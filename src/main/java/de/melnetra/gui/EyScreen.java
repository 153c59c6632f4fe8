package de.melnetra.gui;

import de.melnetra.MelneTra;
import de.melnetra.gui.animations.Animation;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Base for all in-game MelneTra screens. Renders everything in a virtual coordinate
 * space (vw × vh) scaled by the user's GUI scale setting.
 */
public abstract class EyScreen extends Screen {

    protected final Animation openAnimation = new Animation(0f, 11f);
    protected float scale = 1f;
    protected int vw, vh;

    protected EyScreen(String title) {
        super(Component.literal(title));
    }

    @Override
    protected void init() {
        updateScale();
        openAnimation.setTarget(1f);
    }

    protected void updateScale() {
        scale = MelneTra.get().settings().guiScale.getFloat();
        // Virtual size is the real size divided by the GUI scale, floored at 1. For example, 1920
        // px at scale 1.5 gives vw=1280.
        vw = Math.max(1, Math.round(width / scale));
        vh = Math.max(1, Math.round(height / scale));
    }

    /** Always drop whatever text-input cursor this screen left behind. */
    @Override
    public void removed() {
        de.melnetra.gui.components.TextField.releaseTextInput();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Override to opt out of the background blur for a screen. */
    protected boolean useBlur() {
        return MelneTra.get().settings().guiBlur.isEnabled();
    }

    /** Override to change or disable the dim layer. */
    protected int dimAlpha() {
        return 120;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (useBlur()) {
            extractBlurredBackground(g);
        }
        // Dim layer fades in along with the open animation.
        float o = openAnimation.get();
        // The dim alpha follows the open animation, reaching dimAlpha() (120 by default) once
        // fully open. It is drawn after the blur so it tints it.
        g.fill(0, 0, width, height, ColorUtil.argb(Math.round(dimAlpha() * o), 4, 4, 8));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Scale is re-read each frame, so a changed GUI-scale setting applies without reopening
        // the screen.
        updateScale();
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // Mouse coordinates are converted to virtual space with the same scale as the pose. Input
        // handlers below divide the same way but keep the fractions.
        renderScaled(g, Math.round(mouseX / scale), Math.round(mouseY / scale), delta);
        g.pose().popMatrix();
        // Notifications are screen-space overlays on top of everything extracted above.
        MelneTra.get().notifications().render(g);
    }

    /** Draw content in virtual coordinates. */
    protected abstract void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta);

    /* Input — mouse coords are converted to the virtual space here. */

    protected boolean onClick(double mx, double my, int button) { return false; }

    protected void onRelease(double mx, double my, int button) {}

    protected void onDrag(double mx, double my, int button) {}

    protected boolean onScroll(double mx, double my, double amount) { return false; }

    protected boolean onKey(KeyEvent event) { return false; }

    protected boolean onChar(CharacterEvent event) { return false; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The virtual handler runs first. The vanilla widget dispatch runs only when the handler
        // returns false.
        if (onClick(event.x() / scale, event.y() / scale, event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        onRelease(event.x() / scale, event.y() / scale, event.button());
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        onDrag(event.x() / scale, event.y() / scale, event.button());
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (onScroll(mouseX / scale, mouseY / scale, vertical)) return true;
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (onKey(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (onChar(event)) return true;
        return super.charTyped(event);
    }
}
