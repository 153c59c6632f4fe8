/*
 * A row that cycles a mode setting through a pill sized to the widest mode, so the pill does not
 * resize while cycling. A click cycles backward on the pill's left half or with button 3, and
 * forward otherwise. The chevron on the half under the cursor is highlighted to preview the
 * direction.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.settings.ModeSetting;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ModeComponent extends SettingComponent<ModeSetting> {

    public ModeComponent(ModeSetting setting) {
        super(setting);
    }

    @Override
    protected int controlWidth() {
        int max = 0;
        for (String mode : setting.getModes()) max = Math.max(max, RenderUtil.width(mode));
        // Example: a widest mode of 40 pixels gives 66, leaving room for a chevron at each end.
        return max + 26;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        renderRow(g, mx, my);
        int w = controlWidth();
        int cx = x + width - 7 - w;
        int cy = y + (height - 14) / 2;
        boolean hovered = RenderUtil.hovered(mx, my, cx, cy, w, 14);
        RenderUtil.roundedRect(g, cx, cy, w, 14, 4, hovered ? Theme.ELEMENT_HOVER : Theme.ELEMENT);
        // Chevrons hint at cycling
        boolean leftHalf = mx < cx + w / 2.0;
        RenderUtil.text(g, "‹", cx + 4, cy + 3, hovered && leftHalf ? Theme.accent() : Theme.TEXT_DIM);
        RenderUtil.text(g, "›", cx + w - 8, cy + 3, hovered && !leftHalf ? Theme.accent() : Theme.TEXT_DIM);
        String mode = setting.get();
        RenderUtil.text(g, mode, cx + (w - RenderUtil.width(mode)) / 2, cy + 3,
                ColorUtil.lerp(Theme.TEXT, Theme.accent(), 0.25f));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isHovered(mx, my)) return false;
        int w = controlWidth();
        int cx = x + width - 7 - w;
        // The half test uses only the pill's x range, so clicks on the row to the left of the pill
        // count as forward.
        boolean forward = button == 3 ? false : !(mx >= cx && mx < cx + w / 2.0);
        setting.cycle(forward);
        SoundUtil.click();
        return true;
    }
}
