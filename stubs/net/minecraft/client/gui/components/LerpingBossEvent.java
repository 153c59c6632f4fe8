// Stand-in for the game's client-side boss bar (stubs/): MelneTra only counts them.
package net.minecraft.client.gui.components;

public class LerpingBossEvent {
}
