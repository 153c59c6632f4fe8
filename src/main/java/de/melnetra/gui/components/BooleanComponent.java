/*
 * A switch row for a boolean setting. A click with button 1 anywhere on the row toggles the
 * setting and plays a click. Each render eases the knob between 0 and 1 toward the setting's
 * current state, so changes made elsewhere also animate.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.animations.Animation;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.util.SoundUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class BooleanComponent extends SettingComponent<BooleanSetting> {

    private final Animation anim;

    public BooleanComponent(BooleanSetting setting) {
        super(setting);
        // Starts at the setting's current state so the switch does not slide in on its first
        // render.
        this.anim = new Animation(setting.isEnabled() ? 1f : 0f);
    }

    @Override
    protected int controlWidth() {
        return 22;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        renderRow(g, mx, my);
        anim.setTarget(setting.isEnabled() ? 1f : 0f);
        drawSwitch(g, x + width - 29, y + (height - 12) / 2, anim.get());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 1 && isHovered(mx, my)) {
            setting.toggle();
            SoundUtil.click();
            return true;
        }
        return false;
    }
}
