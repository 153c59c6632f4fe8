package de.melnetra.modules.render;

import de.melnetra.modules.Category;
import de.melnetra.settings.NumberSetting;

/**
 * Removes darkness by providing a higher gamma value while this module is
 * enabled.
 */
public class Fullbright extends de.melnetra.modules.Module {

    /**
     * Defaults to 15 within a 1 to 20 range in steps of 0.5.
     */
    private final NumberSetting brightness =
            add(new NumberSetting("Brightness", "Gamma value used while active (vanilla max = 1)", 15, 1, 20, 0.5));

    public Fullbright() {
        super("Fullbright", "See clearly in the dark", Category.RENDER);
        INSTANCE = this;
    }

    /** The gamma value to render with while enabled. */
    public double getGamma() {
        return brightness.getDouble();
    }

    private static Fullbright INSTANCE;

    /** @return the active Fullbright instance, or null when it is disabled. */
    public static Fullbright active() {
        // Returns null, not the instance, when disabled, so callers need only a null check.
        return INSTANCE != null && INSTANCE.isEnabled() ? INSTANCE : null;
    }
}
