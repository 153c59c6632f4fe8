// Stand-in for the game's scoreboard objective (stubs/): only what MelneTra uses.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    public final String name;
    public Component displayName;
    /** Null when the objective does not set a format of its own. */
    public NumberFormat numberFormat;

    public Objective(String name, Component displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }
}
