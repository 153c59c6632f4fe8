/*
 * Shows the click rate as a text HUD element. It reads the shared CpsTracker whenever its value is
 * asked for, and the Buttons setting picks left, right or both.
 */
package de.melnetra.modules.render;

import de.melnetra.MelneTra;
import de.melnetra.core.CpsTracker;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.ModeSetting;

/** Displays the clicks per second. */
public class CPSCounter extends de.melnetra.modules.Module {

    private final ModeSetting mode = add(new ModeSetting(
            "Buttons", "Which mouse buttons are counted", "Both", "Both", "Left", "Right"));

    public CPSCounter() {
        super("CPS Counter", "Displays your clicks per second", Category.RENDER);

        hud(new TextHUDElement("cps", "CPS", 0.005, 0.32) {
            @Override
            protected String getLabel() {
                return "CPS";
            }

            @Override
            protected String getValue(boolean preview) {
                CpsTracker cps = MelneTra.get().cps();
                if (mode.is("Left")) return String.valueOf(cps.getLeftCps());
                if (mode.is("Right")) return String.valueOf(cps.getRightCps());
                // Both, and any mode other than Left or Right, shows the two rates side by side,
                // for example "7 | 3".
                return cps.getLeftCps() + " | " + cps.getRightCps();
            }
        });
    }
}
