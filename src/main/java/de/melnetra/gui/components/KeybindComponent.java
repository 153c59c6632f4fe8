/*
 * A keybind row whose pill switches a listening mode on and off. While listening, isCapturingKeys
 * reports true and the next key press becomes the bind, apart from the special codes handled in
 * keyPressed. Every key press ends listening. Clicking outside the row cancels listening, and
 * button 3 on the row clears the bind to -1.
 */
package de.melnetra.gui.components;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.settings.KeybindSetting;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

public class KeybindComponent extends SettingComponent<KeybindSetting> {

    private boolean listening;

    public KeybindComponent(KeybindSetting setting) {
        super(setting);
    }

    @Override
    protected int controlWidth() {
        // Grows with the label, so the pill widens to fit the prompt or a long key name, with a
        // 50-pixel minimum.
        return Math.max(50, RenderUtil.width(label()) + 14);
    }

    private String label() {
        return listening ? "Press a key..." : setting.getKeyName();
    }

    @Override
    public boolean isCapturingKeys() {
        return listening;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        renderRow(g, mx, my);
        // The hover test spans the row's full height over the pill's horizontal range.
        drawKeyPill(g, x + width - 7 - controlWidth(), y + (height - 14) / 2, controlWidth(),
                label(), listening, RenderUtil.hovered(mx, my, x + width - 7 - controlWidth(), y, controlWidth(), height));
    }

    /** Draws a key pill; public so other screens can reuse the same look. */
    public static void drawKeyPill(GuiGraphicsExtractor g, int px, int py, int w, String text, boolean active, boolean hovered) {
        int bg = active ? Theme.accent(70) : (hovered ? Theme.ELEMENT_HOVER : Theme.ELEMENT);
        RenderUtil.roundedRect(g, px, py, w, 14, 4, bg);
        RenderUtil.roundedOutline(g, px, py, w, 14, 4, active ? Theme.accent() : Theme.BORDER);
        int color = active ? ColorUtil.brighten(Theme.accent(), 0.5f) : Theme.TEXT_SECONDARY;
        RenderUtil.text(g, RenderUtil.trim(text, w - 6),
                px + (w - Math.min(w - 6, RenderUtil.width(text))) / 2, py + 3, color);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isHovered(mx, my)) {
            // A click elsewhere stops listening but is not consumed, so other components still
            // receive it.
            listening = false;
            return false;
        }
        if (button == 3) {
            setting.set(-1);
            listening = false;
        } else {
            // Any other button toggles listening, so a second click cancels without binding a key.
            listening = !listening;
        }
        SoundUtil.click();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!listening) return false;
        int key = event.key();
        // 41 cancels listening, 76 and 42 clear the bind
        if (key == 41) {
            listening = false;
        } else if (key == 76 || key == 42) {
            setting.set(-1);
            listening = false;
        } else {
            setting.set(key);
            listening = false;
        }
        SoundUtil.click();
        return true;
    }
}
