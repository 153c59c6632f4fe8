// Stand-in for the game's boss bar overlay (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

import de.melnetra.mixin.BossHealthOverlayAccessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The boss bars shown, by id; the host adds and removes them. */
public class BossHealthOverlay implements BossHealthOverlayAccessor {
    public final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    @Override
    public Map<UUID, LerpingBossEvent> melnetra$events() {
        return events;
    }

    /** Draws the bars' names, centred, one bar every 19 px from y 12, stopping at a third of the screen height. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        Font font = Minecraft.getInstance().font;
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            // Only the name; the game also draws the bar.
            graphics.text(font, event.name, graphics.guiWidth() / 2 - font.width(event.name) / 2, y - 9, 0xFFFFFFFF);
            y += 19;
            if (y >= graphics.guiHeight() / 3) break;
        }
    }
}
