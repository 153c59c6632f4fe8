/*
 * Binds a StringSetting to an embedded TextField: typing writes each change straight into the
 * setting through the field's change callback, and while the field is unfocused each render copies
 * the setting's value back into the field so changes made elsewhere show up. The row reports key
 * capture only while the field is focused, which is how the surrounding list decides to route keys
 * and unfocusing clicks here.
 */
package de.melnetra.gui.components;

import de.melnetra.settings.StringSetting;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Row control: name on the left, an inline text field bound to the StringSetting. */
public class StringComponent extends SettingComponent<StringSetting> {

    private final TextField field;

    public StringComponent(StringSetting setting) {
        super(setting);
        // An empty default falls back to the "Type..." placeholder; the setting's max length also
        // limits what the field accepts.
        this.field = new TextField(setting.getDefault().isEmpty() ? "Type..." : setting.getDefault(), setting.getMaxLength());
        this.field.setText(setting.get());
        // Registered after the initial setText, so loading the current value does not trigger a
        // write back through this callback.
        this.field.onChange(setting::set);
        // Enter only drops focus; the value is already stored because every edit goes through
        // onChange.
        this.field.onEnter(s -> this.field.setFocused(false));
    }

    @Override
    protected int controlWidth() {
        // Capped at 110 px and at half the row: a 300 px row gives 110, a 180 px row gives 90.
        return Math.min(110, this.width / 2);
    }

    @Override
    public boolean isCapturingKeys() {
        return this.field.isFocused();
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        this.renderRow(g, mouseX, mouseY);
        // Skipped while focused so a resync cannot overwrite what the user is typing; the resync
        // also calls onChange, writing the same value back.
        if (!this.field.isFocused() && !this.field.getText().equals(this.setting.get())) {
            this.field.setText(this.setting.get());
        }
        int w = controlWidth();
        // Right-aligned with 7 px padding and vertically centred: (26 - 16) / 2 = 5 px from the
        // row top.
        this.field.setBounds(this.x + this.width - 7 - w, this.y + (this.height - 16) / 2, w, 16);
        this.field.render(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean hit = this.field.mouseClicked(mouseX, mouseY, button);
        // Any click on the row counts as handled, so a scroll list stops offering it to later rows
        // even when the field itself was missed.
        return hit || this.isHovered(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return this.field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.field.charTyped(event);
    }
}
