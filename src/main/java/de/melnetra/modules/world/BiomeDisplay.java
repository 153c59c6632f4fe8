/*
 * Shows the biome at the player's block position and the current dimension on a HUD element. Each
 * in-game client tick looks up the biome key and the level's dimension key, turns their paths into
 * readable names, and stores them in two fields. The HUD element reads those fields whenever it
 * builds its lines and adds the dimension line only while the setting is on.
 */
package de.melnetra.modules.world;

import de.melnetra.core.Events;
import de.melnetra.hud.LinesHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.modules.Module;
import de.melnetra.settings.BooleanSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

/** Shows the current biome (and optionally the dimension) on its own HUD element. */
public class BiomeDisplay extends Module {

    private final BooleanSetting showDimension = add(new BooleanSetting("Show Dimension", "Also show the current dimension", true));

    /**
     * Placeholder values shown until the first in-game tick replaces them.
     */
    private String biome = "Plains";
    private String dimension = "Overworld";

    public BiomeDisplay() {
        super("Biome Display", "Shows the current biome and dimension", Category.WORLD);

        on(Events.ClientTick.class, e -> {
            if (!inGame()) return;
            BlockPos pos = mc.player.blockPosition();
            // A biome holder without a resource key is shown as "Unknown".
            biome = mc.level.getBiome(pos).unwrapKey()
                    .map(k -> pretty(k.identifier().getPath()))
                    .orElse("Unknown");
            dimension = pretty(mc.level.dimension().identifier().getPath());
        });

        // The two numbers are the element's default position as fractions of the screen.
        hud(new LinesHUDElement("biome", "Biome", 0.005, 0.47) {
            @Override
            protected List<Line> getLines(boolean preview) {
                // Capacity two covers the biome line plus the optional dimension line.
                List<Line> lines = new ArrayList<>(2);
                lines.add(new Line("Biome", biome));
                if (showDimension.isEnabled()) lines.add(new Line("Dimension", dimension));
                return lines;
            }
        });
    }

    /**
     * Turns a resource path into words: "snowy_taiga" gives "Snowy Taiga". Slashes become spaces
     * but do not split, so "a/b_c" gives "A b C".
     */
    private static String pretty(String path) {
        String[] parts = path.replace('/', ' ').split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A leading or doubled underscore leaves an empty piece, which is skipped so no extra
            // space appears.
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return sb.toString();
    }
}
