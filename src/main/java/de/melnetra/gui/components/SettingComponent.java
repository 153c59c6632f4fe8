/*
 * Provides the shared look and factory for setting rows: create picks a concrete row component
 * from the setting's runtime type, and subclasses call renderRow to draw the card background, name
 * and optional description before drawing their own control in the width they reserve through
 * controlWidth. The hover highlight fades via an animation updated on each renderRow call, and
 * drawSwitch is a static helper any caller can use for the on/off toggle.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.KeybindSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.settings.Setting;
import de.melnetra.settings.StringSetting;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Base for setting rows: a themed card with the setting name and description on the left,
 * and a type-specific control on the right. Hover highlights the whole row.
 */
public abstract class SettingComponent<S extends Setting<?>> extends Component {

    /**
     * Fixed row height assigned in the constructor; the name sits at y + 5 and the description at
     * y + 16 inside it.
     */
    public static final int ROW_HEIGHT = 26;

    protected final S setting;
    private final Animation hover = new Animation(0.0f, 16.0f);

    protected SettingComponent(S setting) {
        this.setting = setting;
        this.height = ROW_HEIGHT;
    }

    public S getSetting() {
        return this.setting;
    }

    /** Creates the matching component for a setting; throws for unsupported setting types. */
    public static SettingComponent<?> create(Setting<?> setting) {
        // Checks run in this order and the first matching type wins.
        if (setting instanceof BooleanSetting s) {
            return new BooleanComponent(s);
        }
        if (setting instanceof NumberSetting s) {
            return new NumberComponent(s);
        }
        if (setting instanceof ModeSetting s) {
            return new ModeComponent(s);
        }
        if (setting instanceof ColorSetting s) {
            return new ColorComponent(s);
        }
        if (setting instanceof KeybindSetting s) {
            return new KeybindComponent(s);
        }
        if (setting instanceof StringSetting s) {
            return new StringComponent(s);
        }
        throw new IllegalArgumentException("No component for setting type " + setting.getClass().getName());
    }

    /** Width reserved on the right for this component's control. */
    protected abstract int controlWidth();

    protected void renderRow(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The animation moves toward 1 while hovered and toward 0 otherwise, and its value blends
        // the card colour.
        this.hover.setTarget(this.isHovered(mouseX, mouseY) ? 1.0f : 0.0f);
        float h = this.hover.get();
        RenderUtil.roundedRect(g, this.x, this.y, this.width, this.height, 4,
                ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, h));

        // Leaves 7 px left padding plus a gap before the right-hand control; a row 300 px wide
        // with a 110 px control gives 174 px for text.
        int textWidth = this.width - this.controlWidth() - 16;
        RenderUtil.text(g, RenderUtil.trim(this.setting.getName(), textWidth), this.x + 7, this.y + 5, Theme.TEXT);
        String desc = this.setting.getDescription();
        if (desc != null && !desc.isEmpty()) {
            // Pushing and popping the pose keeps the translate and scale from affecting anything
            // drawn afterwards.
            g.pose().pushMatrix();
            g.pose().translate(this.x + 7, this.y + 16);
            g.pose().scale(0.75f, 0.75f);
            // Drawn at 0.75 scale, so the trim width is divided by 0.75: 174 px of row space
            // allows 232 unscaled text units.
            RenderUtil.text(g, RenderUtil.trim(desc, (int) (textWidth / 0.75f)), 0, 0, Theme.TEXT_DIM);
            g.pose().popMatrix();
        }
    }

    /** Draws the standard on/off switch (22x12) at the given position. */
    public static void drawSwitch(GuiGraphicsExtractor g, int x, int y, float progress) {
        int w = 22;
        int h = 12;
        int track = ColorUtil.lerp(Theme.ELEMENT_HOVER, Theme.accent(), progress);
        RenderUtil.roundedRect(g, x, y, w, h, h / 2, track);
        // The 8 px knob slides by w - h = 10 px, from x + 2 at progress 0 to x + 12 at progress 1,
        // leaving a 2 px margin at each end.
        int knobX = Math.round(x + 2 + (w - h) * progress);
        RenderUtil.roundedRect(g, knobX, y + 2, h - 4, h - 4, (h - 4) / 2, ColorUtil.lerp(0xFFB8B8C4, 0xFFFFFFFF, progress));
    }
}
