/*
 * Registers a text HUD element showing the local player's latency, read from the connection's
 * player-list entry for their UUID. With Color Coded on, it draws the label and value itself and
 * tints the value from good to bad as the ping approaches 250 ms. ping() is queried separately for
 * the text and for the colour.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Shows your latency to the server, optionally colour-coded. */
public class PingDisplay extends de.melnetra.modules.Module {

    private final BooleanSetting colorCoded =
            add(new BooleanSetting("Color Coded", "Green = good, red = bad connection", true));

    public PingDisplay() {
        super("Ping Display", "Shows your latency to the server", Category.RENDER);
        hud(new TextHUDElement("ping", "Ping", 0.005, 0.39) {
            @Override protected String getLabel() { return "Ping"; }
            @Override protected String getValue(boolean preview) { return ping() + " ms"; }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                if (!colorCoded.isEnabled()) { super.renderContent(g, preview); return; }
                String label = showLabel.isEnabled() ? "Ping " : "";
                text(g, label, 4, 4, labelColor());
                // Quality falls linearly from 1 at 0 ms to 0 at 250 ms and beyond; for example,
                // 100 ms gives 0.6.
                float quality = 1F - Math.min(1F, ping() / 250F);
                text(g, value(preview), 4 + RenderUtil.width(label), 4, ColorUtil.healthColor(quality));
            }
        });
    }

    /** @return the current round-trip latency in milliseconds, or 0 with no connection. */
    public int ping() {
        // Returns 0 when there is no player or connection, and also when the player's own entry is
        // missing, so a shown 0 ms can also mean no data.
        if (mc.player == null || mc.getConnection() == null) return 0;
        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        return info == null ? 0 : info.getLatency();
    }
}
