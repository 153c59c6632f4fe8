/*
 * Shows the player's position as HUD text lines, either one line per axis or a single XYZ line. An
 * extra line can give the matching X and Z in the other dimension. Every number goes through fmt,
 * which follows the Decimals setting.
 */
package de.melnetra.modules.render;

import de.melnetra.hud.LinesHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.Level;

/** Position display, optionally with the conversion to the other dimension. */
public class Coordinates extends de.melnetra.modules.Module {

    private final ModeSetting layout = add(new ModeSetting(
            "Layout", "Single line or one line per axis", "Multi Line", "Multi Line", "Single Line"));
    private final NumberSetting decimals = add(new NumberSetting(
            "Decimals", "Decimal places", 0, 0, 3, 1));
    private final BooleanSetting dimensionCoords = add(new BooleanSetting(
            "Nether/Overworld", "Also show the converted coordinates of the other dimension", false));

    public Coordinates() {
        super("Coordinates", "Displays your current position", Category.RENDER, true);

        hud(new LinesHUDElement("coordinates", "Coordinates", 0.005, 0.14) {
            @Override
            protected List<Line> getLines(boolean preview) {
                // These placeholders are used when there is no player or level, so the element
                // still has lines. That case counts as the overworld.
                double x = 0, y = 64, z = 0;
                boolean nether = false, overworld = true;
                if (mc.player != null && mc.level != null) {
                    x = mc.player.getX();
                    y = mc.player.getY();
                    z = mc.player.getZ();
                    nether = mc.level.dimension() == Level.NETHER;
                    overworld = mc.level.dimension() == Level.OVERWORLD;
                }

                List<Line> lines = new ArrayList<>(4);
                if (layout.is("Single Line")) {
                    lines.add(new Line("XYZ", fmt(x) + ", " + fmt(y) + ", " + fmt(z)));
                } else {
                    lines.add(new Line("X", fmt(x)));
                    lines.add(new Line("Y", fmt(y)));
                    lines.add(new Line("Z", fmt(z)));
                }

                // Only the Nether and the Overworld get a conversion line; in any other dimension
                // both flags are false. The Nether multiplies by 8 and the Overworld by 1/8, so
                // overworld x = 800 shows as 100. Y is left out because it is not scaled.
                if (dimensionCoords.isEnabled() && (nether || overworld)) {
                    double factor = nether ? 8.0 : 0.125;
                    lines.add(new Line(nether ? "Overworld" : "Nether",
                            fmt(x * factor) + ", " + fmt(z * factor)));
                }
                return lines;
            }
        });
    }

    /**
     * With zero decimals the value is floored rather than rounded, so -0.5 shows as -1, which
     * matches the block the player stands in. Otherwise Locale.ROOT keeps a dot as the decimal
     * separator, for example 3.14159 with 2 decimals gives "3.14".
     */
    private String fmt(double value) {
        int d = decimals.getInt();
        if (d == 0) return String.valueOf((int) Math.floor(value));
        return String.format(Locale.ROOT, "%." + d + "f", value);
    }
}
