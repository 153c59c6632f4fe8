/*
 * Lists the notification kinds, each with an icon glyph and a colour; INFO follows the theme
 * accent, while DISABLED and ERROR share a glyph but differ in colour.
 */
package de.melnetra.notification;

import de.melnetra.gui.Theme;

public enum NotificationType {

    INFO("i"),
    SUCCESS("\u2714"),
    DISABLED("\u2716"),
    WARNING("!"),
    ERROR("\u2716");

    private final String icon;

    NotificationType(String icon) {
        this.icon = icon;
    }

    public String getIcon() { return icon; }

    public int getColor() {
        return switch (this) {
            case INFO -> Theme.accent();
            case SUCCESS -> Theme.SUCCESS;
            case DISABLED -> Theme.TEXT_SECONDARY;
            case WARNING -> Theme.WARNING;
            case ERROR -> Theme.ERROR;
        };
    }
}
