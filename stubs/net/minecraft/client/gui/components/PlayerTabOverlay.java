// Stand-in for the game's player list overlay (stubs/): MelneTra only targets it with a mixin.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}
