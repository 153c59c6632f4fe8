// Stand-in for the game's button widget (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

public class Button {
    public boolean active = true;
}
