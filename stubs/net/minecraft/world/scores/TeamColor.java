// Stand-in for the game's team colours (stubs/): only what MelneTra uses.
package net.minecraft.world.scores;

public enum TeamColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE;

    /** The sidebar slot shown to members of a team with this colour. */
    public DisplaySlot displaySlot() {
        return DisplaySlot.valueOf("TEAM_" + name());
    }
}
