// Stand-in for the game's scoreboard display slots (stubs/): only what MelneTra uses.
package net.minecraft.world.scores;

/** The general sidebar plus one sidebar per team colour. */
public enum DisplaySlot {
    /**
     * The game's enum also has LIST and BELOW_NAME.
     */
    SIDEBAR,
    TEAM_BLACK, TEAM_DARK_BLUE, TEAM_DARK_GREEN, TEAM_DARK_AQUA, TEAM_DARK_RED, TEAM_DARK_PURPLE, TEAM_GOLD,
    TEAM_GRAY, TEAM_DARK_GRAY, TEAM_BLUE, TEAM_GREEN, TEAM_AQUA, TEAM_RED, TEAM_LIGHT_PURPLE, TEAM_YELLOW,
    TEAM_WHITE
}
