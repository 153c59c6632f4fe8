// Stand-in for the game's boss bar overlay (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

import de.melnetra.mixin.BossHealthOverlayAccessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The boss bars shown, by id; the host adds and removes them. */
public class BossHealthOverlay implements BossHealthOverlayAccessor {
    public final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    @Override
    public Map<UUID, LerpingBossEvent> melnetra$events() {
        return events;
    }
}
