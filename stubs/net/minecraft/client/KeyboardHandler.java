// Stand-in for the game's keyboard handler (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Held in memory here, unlike the game's handler, which reads and writes the system clipboard.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /**
     * A key event from the host (action 0 release, 1 press, 2 repeat): updates the held keys, then
     * goes to the open screen, or to the key mappings when no screen is open.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        if (action == 0) InputConstants.HELD_KEYS.remove(event.key());
        else InputConstants.HELD_KEYS.add(event.key());

        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == 0) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        // F1 (HID 58) hides the HUD, or shows it again.
        if (event.key() == 58 && action == 1) minecraft.gui.hud.hidden = !minecraft.gui.hud.hidden;
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.key.getType() == InputConstants.Type.KEYBOARD && mapping.key.getValue() == event.key()) {
                mapping.setDown(action != 0);
            }
        }
    }

    /** A typed character from the host: to the open screen, if any. */
    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
