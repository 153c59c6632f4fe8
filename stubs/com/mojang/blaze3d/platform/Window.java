// Stand-in for the game's window (stubs/): only what MelneTra uses.
package com.mojang.blaze3d.platform;

/** Size in GUI-scaled pixels; the host sets it. */
public class Window {
    public int guiScaledWidth = 854;
    public int guiScaledHeight = 480;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
