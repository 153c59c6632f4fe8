// Stand-in for the game's mouse handler (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    /** Cursor position in GUI-scaled pixels; the host sets it. */
    public double xpos;
    public double ypos;
    /** The button held down, 0 for none. */
    private int heldButton;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button event (action 0 release, 1 press): to the open screen, or to the key mappings. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        heldButton = action == 1 ? info.button() : 0;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, info.button());
            if (action == 1) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.key.getType() == InputConstants.Type.MOUSE && mapping.key.getValue() == info.button()) {
                mapping.setDown(action == 1);
            }
        }
    }

    /** The cursor moves to x, y; with a button held the open screen gets a drag. */
    public void onMove(long window, double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        // Without an open screen a move does nothing here, unlike the game's handler, which turns
        // the player's view.
        if (heldButton != 0 && screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, heldButton), dx, dy);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        // Without a screen a scroll is dropped here; the game changes the selected hotbar slot.
        if (screen != null) screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
    }
}
