/*
 * Renders an information page: a pulsing ring logo, a two-colour scaled title with a tagline, a
 * centred card of label/value rows, and a footer with a fair-play note and the menu key name when
 * there is room. The three version strings are resolved once per page instance, as the fields
 * initialise, and render only reads them. Each lookup falls back to "unknown" when the mod is
 * absent or the game-version lookup throws.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;

import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class AboutPage extends Page {

    private final String minecraftVersion = safe(() -> SharedConstants.getCurrentVersion().name());
    private final String loaderVersion = modVersion("fabricloader");
    private final String fabricApiVersion = modVersion("fabric-api");

    public AboutPage() {
        super("About", "ℹ");
    }

    /**
     * Queries the loader for the mod container by id. An absent mod yields "unknown" instead of an
     * empty value.
     */
    private static String modVersion(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Turns any exception from the supplier into "unknown". The game-version lookup uses it
     * because that lookup is not Optional-based.
     */
    private static String safe(Supplier<String> s) {
        try {
            return s.get();
        } catch (Exception e) {
            return "unknown";
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int accent = Theme.accent();
        int cx = x + width / 2;
        int logoY = y + 6;

        // pulse swings between 0 and 1 with a period of 2π·600 ms (about 3.8 s), so the outer
        // ring's radius moves between 18 and 20.
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 600.0));
        RenderUtil.circle(g, cx, logoY + 18, 18 + Math.round(pulse * 2), Theme.accent(40));
        RenderUtil.circle(g, cx, logoY + 18, 16, Theme.accent(110));
        RenderUtil.circle(g, cx, logoY + 18, 7, 0xFF0B0B0E);
        RenderUtil.circle(g, cx, logoY + 18, 3, 0xFFFFFFFF);

        int titleY = logoY + 42;
        String ey = "Ey", client = "Client";
        float s = 2f;
        // Both title halves are measured together at scale 2 so they centre as one word. The
        // second half starts after the first half's scaled width.
        int w = Math.round((RenderUtil.width(ey) + RenderUtil.width(client)) * s);
        RenderUtil.scaledText(g, ey, cx - w / 2f, titleY, s, accent, false);
        RenderUtil.scaledText(g, client, cx - w / 2f + RenderUtil.width(ey) * s, titleY, s, Theme.TEXT, false);
        RenderUtil.centeredText(g, "A modern, minimalistic & cosmetic Minecraft client", cx, titleY + 21, Theme.TEXT_DIM);

        String[][] rows = {
                {"Client", "MelneTra"},
                {"Client Version", MelneTra.VERSION},
                {"Minecraft Version", minecraftVersion},
                {"Fabric Loader", loaderVersion},
                {"Fabric API", fabricApiVersion},
                {"Entwickler", "einEntwickler"},
        };
        // The table is at most 260 px wide and centred on cx. Its height is 14 px per row plus 8
        // px of padding, so 6 rows give 92 px.
        int tableW = Math.min(260, width);
        int tx = cx - tableW / 2;
        int ty = titleY + 38;
        RenderUtil.roundedRect(g, tx, ty, tableW, rows.length * 14 + 8, 6, Theme.CARD);

        int ry = ty + 5;
        for (String[] row : rows) {
            RenderUtil.text(g, row[0], tx + 10, ry + 2, Theme.TEXT_SECONDARY);
            // Right-aligns each value 10 px inside the card's right edge by subtracting its
            // measured width.
            RenderUtil.text(g, row[1], tx + tableW - 10 - RenderUtil.width(row[1]), ry + 2,
                    row[0].equals("Entwickler") ? accent : Theme.TEXT);
            ry += 14;
        }

        int footer = ry + 12;
        // The footer needs two 12 px lines. It is drawn only when footer + 22 lies above the page
        // bottom, so short pages omit it.
        if (footer + 22 < y + height) {
            RenderUtil.centeredText(g, "✔ Fair play: no combat, movement or packet advantages", cx, footer, Theme.SUCCESS);
            RenderUtil.centeredText(g, "Open this menu with " + MelneTra.get().settings().menuKeybind.getKeyName(),
                    cx, footer + 12, Theme.TEXT_DIM);
        }
    }
}
