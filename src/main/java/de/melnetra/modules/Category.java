package de.melnetra.modules;

/** Module categories, in the order of the filter chips on the modules page. */
public enum Category {

    /**
     * Declaration order is the chip order; moving a constant moves its chip and changes its
     * ordinal().
     */
    COMBAT("Combat", "⚔"),
    MOVEMENT("Movement", "»"),
    RENDER("Render", "◐"),
    PLAYER("Player", "☺"),
    WORLD("World", "◆"),
    MISC("Misc", "✦");

    private final String displayName;
    private final String icon;

    Category(String displayName, String icon) {
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A single glyph the game font can draw, shown before the name. */
    public String getIcon() {
        return icon;
    }
}
