package de.melnetra.modules.render;

import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;

/**
 * Lets the player see their own nametag in third person (F5). This class only
 * holds the static query deciding whether it should be shown.
 */
public class OwnNametag extends de.melnetra.modules.Module {

    private static OwnNametag INSTANCE;

    private final BooleanSetting hideWithF1 =
            add(new BooleanSetting("Hide With F1", "Hide the nametag when the HUD is hidden (F1)", true));

    public OwnNametag() {
        super("Own Nametag", "See your own nametag in third person (F5)", Category.RENDER);
        INSTANCE = this;
    }

    /**
     * True when the local player's own nametag should be rendered.
     */
    public static boolean shouldForce() {
        OwnNametag m = INSTANCE;
        // With Hide With F1 on, the nametag is shown only while the HUD is visible.
        return m != null && m.isEnabled() && mc.player != null
                && (!m.hideWithF1.isEnabled() || !mc.gui.hud.isHidden());
    }
}
