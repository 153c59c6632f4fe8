/*
 * A slider row for a numeric setting: the formatted value sits in the title row, and a track below
 * fills to the setting's percent through an eased animation. Pressing button 1 on the row starts a
 * drag that maps mouse x across the track into a percent. This happens on the click, on drag
 * events and on every render until release. Scrolling steps the value.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class NumberComponent extends SettingComponent<NumberSetting> {

    private boolean dragging;
    private final Animation fill;

    public NumberComponent(NumberSetting setting) {
        super(setting);
        // Taller than a plain row so the track at y + 26 fits under the title.
        this.height = 34;
        this.fill = new Animation((float) setting.getPercent(), 20f);
    }

    @Override
    protected int controlWidth() {
        return RenderUtil.width(setting.format()) + 4;
    }

    private int sliderX() {
        return x + 7;
    }

    private int sliderWidth() {
        return width - 14;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (dragging) updateValue(mx);

        renderRow(g, mx, my);

        // Current value on the right of the title row
        String value = setting.format();
        RenderUtil.text(g, value, x + width - 7 - RenderUtil.width(value), y + 5, Theme.accent());

        int sx = sliderX();
        int sy = y + 26;
        int sw = sliderWidth();
        fill.setTarget((float) setting.getPercent());
        float p = fill.get();

        RenderUtil.roundedRect(g, sx, sy, sw, 3, 1, Theme.ELEMENT_HOVER);
        // Example: a 100-pixel track at 0.42 fills 42 pixels, and the knob is drawn at that end.
        int filled = Math.round(sw * p);
        if (filled > 0) RenderUtil.roundedRect(g, sx, sy, filled, 3, 1, Theme.accent());

        int knob = sx + filled;
        boolean hot = dragging || RenderUtil.hovered(mx, my, sx - 2, sy - 4, sw + 4, 11);
        RenderUtil.circle(g, knob, sy + 1, hot ? 4 : 3, ColorUtil.lerp(0xFFFFFFFF, Theme.accent(), 0.15f));
    }

    private void updateValue(double mx) {
        // Passes the raw ratio, which falls outside 0..1 when the pointer is past either end of
        // the track.
        setting.setPercent((mx - sliderX()) / sliderWidth());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 1 && isHovered(mx, my)) {
            dragging = true;
            updateValue(mx);
            return true;
        }
        return false;
    }

    @Override
    public void mouseDragged(double mx, double my, int button) {
        if (dragging) updateValue(mx);
    }

    @Override
    public void mouseReleased(double mx, double my, int button) {
        dragging = false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!isHovered(mx, my)) return false;
        // Without a positive step, scrolling moves by 1% of the range, for example 0.5 for a range
        // of 0 to 50; only the sign of the scroll amount matters.
        double step = setting.getStep() > 0 ? setting.getStep() : (setting.getMax() - setting.getMin()) / 100.0;
        setting.set(setting.getDouble() + Math.signum(amount) * step);
        return true;
    }
}
