// Stand-in for the game's scoreboard team (stubs/): only what MelneTra uses.
package net.minecraft.world.scores;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    public final String name;
    /** Null when the team has no colour. */
    public TeamColor color;
    public Component prefix = Component.empty();
    public Component suffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public Optional<TeamColor> getColor() {
        return Optional.ofNullable(color);
    }

    /** The name with the team's prefix and suffix around it; a copy of the name without a team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        if (team == null) return name.copy();
        // Unlike the game, the team's colour is not applied to the name.
        return Component.empty().append(team.prefix).append(name).append(team.suffix);
    }
}
