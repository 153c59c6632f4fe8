// Stand-in for the game's scoreboard (stubs/): only what MelneTra uses. The host fills the maps.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    /** Team of each score holder, by scoreboard name. */
    public final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    public final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    public final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();

    public PlayerTeam getPlayersTeam(String name) {
        return teamsByPlayer.get(name);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return new ArrayList<>(scores.getOrDefault(objective, List.of()));
    }
}
