/*
 * Draws each player's latency as text in the tab list, right-aligned in the row's latency column,
 * and colours it by connection quality or a fixed colour. The renderer reaches the module through
 * active(), reserves room with columnWidth, then calls render for each row. render returns true in
 * number-only mode. It returns false in icon mode, where it leaves 12px free at the right edge.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.Theme;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.util.ColorUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Draws a ping number into the tab list's latency column. */
public class TabPing extends de.melnetra.modules.Module {

    /** Last created instance, for static access from the renderer. */
    private static TabPing instance;
    private final ModeSetting display = add(new ModeSetting("Display", "How the ping is shown in the tab list", "Number", "Number", "Number + Icon"));
    private final BooleanSetting suffix = add(new BooleanSetting("Show ms", "Append \"ms\" to the number", true));
    private final BooleanSetting colorCoded = add(new BooleanSetting("Color Coded", "Green = good, red = bad connection", true));
    private final ColorSetting color = add(new ColorSetting("Color", "Number colour when not colour coded", 0xFFFFFFFF, false));
    private final BooleanSetting highlightSelf = add(new BooleanSetting("Highlight Self", "Show your own ping in the accent colour", true));

    public TabPing() {
        super("Tab Ping", "Shows everyone's ping as a number in the tab list", Category.RENDER, true);
        color.visibleWhen(() -> !colorCoded.isEnabled());
        instance = this;
    }

    /** The module if it is enabled, otherwise {@code null}. */
    public static TabPing active() {
        TabPing m = instance;
        return m != null && m.isEnabled() ? m : null;
    }

    private String text(int latency) {
        // A negative latency is shown as "?".
        if (latency < 0) return "?";
        return latency + (suffix.isEnabled() ? "ms" : "");
    }

    private boolean withIcon() {
        return display.is("Number + Icon");
    }

    /** Extra room the column needs for the widest string. */
    public int columnWidth(net.minecraft.client.gui.Font font) {
        // The width is measured with a four-digit value as the widest case, plus a 3px margin.
        // Icon mode adds 13px for the icon.
        int number = font.width(text(9999)) + 3;
        return withIcon() ? number + 13 : number;
    }

    /** Returns {@code true} in number-only mode, {@code false} when the icon is wanted as well. */
    public boolean render(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int width,
                          int x, int y, PlayerInfo info) {
        int latency = info.getLatency();
        String s = text(latency);
        // The local player's own row is recognised by its profile UUID.
        boolean self = mc.player != null && info.getProfile().id().equals(mc.player.getUUID());
        int col;
        // Highlighting the local player takes precedence over colour coding and the fixed colour.
        if (self && highlightSelf.isEnabled()) {
            col = Theme.accent();
        } else if (colorCoded.isEnabled()) {
            // Latency maps linearly to a health fraction. 0ms gives 1 and 150ms gives 0.5. 300ms
            // or more clamps to 0.
            col = latency < 0 ? 0xFFAAAAAA : ColorUtil.healthColor(1f - Math.min(1f, latency / 300f));
        } else {
            col = this.color.getColor();
        }
        // In icon mode the number ends 12px further left, leaving room for the icon at the right
        // edge.
        int right = x + width - 1 - (withIcon() ? 12 : 0);
        g.text(font, s, right - font.width(s), y, col, true);
        return !withIcon();
    }
}
