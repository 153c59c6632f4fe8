/*
 * A rounded clickable button whose label is read from a supplier on every render, so its text can
 * change without rebuilding the button. Each frame eases a hover value toward 1 or 0 and blends
 * the style's background, text and outline colours by it. A disabled button fades and ignores
 * clicks. A click with button 1 inside the bounds plays a sound and runs the action.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The workhorse of the click GUI: a rounded, softly glowing click target. */
public class Button extends Component {

    public enum Style { PRIMARY, SECONDARY, DANGER, GHOST }

    private Supplier<String> label;
    private final Runnable action;
    private Style style;
    private final Animation hover = new Animation(0, 16f);
    private boolean enabled = true;

    public Button(String label, Style style, Runnable action) {
        // Wraps the fixed text in a supplier so both constructors share the same per-frame lookup.
        this(() -> label, style, action);
    }

    public Button(Supplier<String> label, Style style, Runnable action) {
        this.label = label;
        this.style = style;
        this.action = action;
        this.height = 16;
    }

    public Button style(Style style) {
        this.style = style;
        return this;
    }

    public Button label(String text) {
        this.label = () -> text;
        return this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Natural width for use in layouts: the label plus padding. */
    public int preferredWidth() {
        // Example: a 40-pixel label gives 56, leaving 8 pixels on each side; render trims the
        // label to width minus 6.
        return RenderUtil.width(label.get()) + 16;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The hover target stays 0 while disabled, so a disabled button never lights up.
        hover.setTarget(enabled && isHovered(mx, my) ? 1f : 0f);
        float h = hover.get();

        int accent = Theme.accent();
        int bg;
        int fg;
        // Zero means no outline; only the default branch, which covers SECONDARY, assigns one.
        int outline = 0;

        switch (style) {
            case PRIMARY -> {
                bg = ColorUtil.brighten(accent, 0.12f * h);
                fg = 0xFFFFFFFF;
            }
            case DANGER -> {
                bg = ColorUtil.lerp(ColorUtil.withAlpha(Theme.ERROR, 50), ColorUtil.withAlpha(Theme.ERROR, 110), h);
                fg = Theme.ERROR;
            }
            case GHOST -> {
                // Ghost has no fill at rest; hovering raises a white overlay up to alpha 18.
                bg = ColorUtil.withAlpha(0xFFFFFF, Math.round(18f * h));
                fg = ColorUtil.lerp(Theme.TEXT_SECONDARY, Theme.TEXT, h);
            }
            default -> {
                bg = ColorUtil.lerp(Theme.ELEMENT, Theme.ELEMENT_HOVER, h);
                fg = Theme.TEXT;
                outline = ColorUtil.lerp(Theme.BORDER, ColorUtil.withAlpha(accent, 160), h);
            }
        }
        if (!enabled) {
            bg = ColorUtil.fade(bg, 0.4f);
            fg = Theme.TEXT_DIM;
        }

        RenderUtil.roundedRect(g, x, y, width, height, 4, bg);
        if (outline != 0) RenderUtil.roundedOutline(g, x, y, width, height, 4, outline);

        // Trimming to width minus 6 keeps a 3-pixel margin, and the centring uses the width of the
        // trimmed text.
        String text = RenderUtil.trim(label.get(), width - 6);
        RenderUtil.text(g, text,
                x + (width - RenderUtil.width(text)) / 2,
                y + (height - 8) / 2, fg);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (enabled && button == 1 && isHovered(mx, my)) {
            SoundUtil.click();
            action.run();
            return true;
        }
        return false;
    }
}
