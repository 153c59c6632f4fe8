// Stand-in for the game's client-side boss bar (stubs/): MelneTra only counts them; the stand-in overlay draws the name.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    public final Component name;

    public LerpingBossEvent(Component name) {
        this.name = name;
    }
}
