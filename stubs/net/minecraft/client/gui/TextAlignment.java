// Stand-in for the game's text alignment (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

public enum TextAlignment {
    /**
     * The game also has CENTER and RIGHT.
     */
    LEFT
}
