/*
 * Implements an append-only single-line text input whose value only grows by typing or pasting at
 * the end and shrinks by Backspace, with every change going through setText, which truncates to
 * the maximum length and notifies the change callback. Focus is toggled by clicks and keys, and
 * setFocused pairs each focus change with starting or stopping the game's text input, recording
 * the focused instance in a static field so releaseTextInput can unfocus it from anywhere.
 * Rendering shows the placeholder when empty and unfocused, otherwise the tail of the text plus a
 * blinking caret.
 */
package de.melnetra.gui.components;

import com.mojang.blaze3d.platform.TextInputManager;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.util.ColorUtil;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Single-line text input with placeholder, optional icon, clipboard paste and text input (IME)
 * handling. Text is only edited at its end; clicking outside the field removes focus.
 */
public class TextField extends Component {

    private String text = "";
    private final String placeholder;
    private final int maxLength;

    /**
     * Changed only through setFocused so the text-input start and stop calls stay paired.
     */
    private boolean focused;
    private Consumer<String> onChange = s -> {};
    private Consumer<String> onEnter = s -> {};

    private final Animation focus = new Animation(0.0f, 16.0f);
    private String icon;

    /** The field that most recently took text input focus. */
    private static TextField active;

    public TextField(String placeholder, int maxLength) {
        this.placeholder = placeholder;
        this.maxLength = maxLength;
        this.height = 16;
    }

    public TextField icon(String icon) {
        this.icon = icon;
        return this;
    }

    public TextField onChange(Consumer<String> onChange) {
        this.onChange = onChange;
        return this;
    }

    public TextField onEnter(Consumer<String> onEnter) {
        this.onEnter = onEnter;
        return this;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        // Null becomes the empty string and longer text is cut to maxLength; the callback fires on
        // every call, even when the value is unchanged.
        this.text = text == null ? "" : text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.onChange.accept(this.text);
    }

    public void setFocused(boolean focused) {
        // The early return keeps repeated calls from starting or stopping text input twice.
        if (this.focused == focused) {
            return;
        }
        this.focused = focused;
        // Focusing another field replaces the static reference; unfocusing clears it only when it
        // still points at this field.
        TextInputManager input = Minecraft.getInstance().textInputManager();
        if (focused) {
            active = this;
            input.startTextInput(this);
        } else {
            input.stopTextInput(this);
            if (active == this) {
                active = null;
            }
        }
    }

    /** Unfocuses the active field, releasing text input. */
    public static void releaseTextInput() {
        // Does nothing when no field currently holds focus.
        if (active != null) {
            active.setFocused(false);
        }
    }

    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public boolean isCapturingKeys() {
        return this.focused;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Outline blend target: fully accented when focused, 0.4 when only hovered, and plain
        // border otherwise.
        this.focus.setTarget(this.focused ? 1.0f : this.isHovered(mouseX, mouseY) ? 0.4f : 0.0f);
        float f = this.focus.get();

        RenderUtil.roundedRect(g, this.x, this.y, this.width, this.height, 4, Theme.ELEMENT);
        RenderUtil.roundedOutline(g, this.x, this.y, this.width, this.height, 4, ColorUtil.lerp(Theme.BORDER, Theme.accent(), f));

        int tx = this.x + 5;
        if (this.icon != null) {
            RenderUtil.text(g, this.icon, tx, this.y + (this.height - 8) / 2, Theme.TEXT_DIM);
            tx += RenderUtil.width(this.icon) + 4;
        }

        // Text area after the left padding and optional icon, keeping 6 px on the right.
        int available = this.width - (tx - this.x) - 6;
        int ty = this.y + (this.height - 8) / 2;

        // A focused empty field skips the placeholder so the caret is drawn at the start instead.
        if (this.text.isEmpty() && !this.focused) {
            RenderUtil.text(g, RenderUtil.trim(this.placeholder, available), tx, ty, Theme.TEXT_DIM);
            return;
        }

        // Drop leading characters until the tail of the text fits
        String visible = this.text;
        // Keeps the end of the text visible, with 3 px spare for the caret; the empty check stops
        // the loop if even one character cannot fit.
        while (RenderUtil.width(visible) > available - 3 && !visible.isEmpty()) {
            visible = visible.substring(1);
        }
        RenderUtil.text(g, visible, tx, ty, Theme.TEXT);

        // The caret toggles every 500 ms: shown while the elapsed half-second count is even,
        // hidden while odd.
        if (this.focused && System.currentTimeMillis() / 500L % 2 == 0) {
            RenderUtil.rect(g, tx + RenderUtil.width(visible) + 1, ty - 1, 1, 10, Theme.accent());
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean hovered = this.isHovered(mouseX, mouseY);
        // A click outside the field unfocuses it; scroll lists rely on this by sending far
        // off-screen clicks.
        this.setFocused(hovered);
        // This button clears the text as well as focusing the field.
        if (hovered && button == 3) {
            this.setText("");
        }
        return hovered;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.focused) {
            return false;
        }
        int key = event.key();
        // Escape
        if (key == 41) {
            this.setFocused(false);
            return true;
        }
        // Enter / keypad Enter
        if (key == 40 || key == 88) {
            this.onEnter.accept(this.text);
            return true;
        }
        // Backspace; with Ctrl removes the last word
        if (key == 42) {
            if (!this.text.isEmpty()) {
                if (event.hasControlDown()) {
                    String trimmed = this.text.stripTrailing();
                    int idx = trimmed.lastIndexOf(' ');
                    // Removes the last word but keeps the space before it: "foo bar  " is stripped
                    // to "foo bar" and becomes "foo "; a single word becomes empty.
                    this.setText(idx < 0 ? "" : trimmed.substring(0, idx + 1));
                } else {
                    this.setText(this.text.substring(0, this.text.length() - 1));
                }
            }
            return true;
        }
        if (event.isPaste()) {
            String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
            if (clip != null) {
                // Line breaks and tabs become spaces so the value stays on one line; overflow is
                // cut by setText.
                this.setText(this.text + clip.replaceAll("[\\r\\n\\t]", " "));
            }
            return true;
        }
        if (event.isSelectAll()) {
            // The select-all shortcut empties the field.
            this.setText("");
            return true;
        }
        // Every other key is consumed while focused so it does not reach handlers further along.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.focused || !event.isAllowedChatCharacter()) {
            return false;
        }
        // At maxLength the character is dropped but still reported as handled.
        if (this.text.length() < this.maxLength) {
            this.setText(this.text + event.codepointAsString());
        }
        return true;
    }
}
