/*
 * Declares the settings for client notifications: screen corner, display time in seconds and how
 * many show at once.
 */
package de.melnetra.modules.misc;

import de.melnetra.modules.Category;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;

public class ClientNotifications extends de.melnetra.modules.Module {

    public final ModeSetting position = add(new ModeSetting(
            "Position", "Screen corner of the notifications",
            "Bottom Right", "Bottom Right", "Top Right", "Bottom Left", "Top Left"));

    public final NumberSetting duration = add(new NumberSetting(
            "Duration", "How long a notification stays visible", 3.0, 1.0, 10.0, 0.5).suffix("s"));

    public final NumberSetting maxVisible = add(new NumberSetting(
            "Max Visible", "Maximum number of notifications at once", 5, 1, 8, 1));

    public ClientNotifications() {
        // The last argument makes the module enabled by default.
        super("Client Notifications", "Animated notifications for client events", Category.MISC, true);
    }
}
