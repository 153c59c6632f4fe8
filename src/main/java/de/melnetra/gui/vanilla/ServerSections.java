package de.melnetra.gui.vanilla;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Shared pieces for the server sections of the vanilla "Play Multiplayer" screen:
 * the partner server rows, a small UI-drawn crown, the VIP badge and the
 * header and hint rows.
 */
public final class ServerSections {
    private ServerSections() {
    }

    // The crown's three-tone palette.
    public static final int GOLD_LIGHT = 0xFFFDE68A;
    public static final int GOLD = 0xFFFBBF24;
    public static final int GOLD_DARK = 0xFFD97706;

    public static final int HEADER_HEIGHT = 20;
    public static final int HINT_HEIGHT = 18;

    // ----- section visibility & data providers -----

    /** Whether the vanilla list shows the online server sections at all. */
    public static boolean enabled() {
        MelneTra client = MelneTra.getOrNull();
        return client != null && client.settings().partnerServers.isEnabled()
                && client.settings().onlineServices.isEnabled();
    }

    /** The cached partner servers, or null when the client or the sections are off. */
    public static List<Models.Partner> currentPartners() {
        MelneTra client = MelneTra.getOrNull();
        // Null means the sections are off or there is no client, as opposed to an empty list of
        // partners.
        return client == null || !enabled() ? null : client.backend().partners().get();
    }

    /** The status hint shown in the partner section, depending on the backend state. */
    public static String partnerHint() {
        MelneTra client = MelneTra.getOrNull();
        if (client == null) return "";
        Backend backend = client.backend();
        return switch (backend.getState()) {
            case CONNECTING -> "Loading partner servers...";
            case OFFLINE, DISABLED -> "Partner servers are not available right now.";
            // When online, a stored value means the list loaded and was empty, since the hint
            // shows only without rows. No value yet means the load is still in flight.
            case ONLINE -> backend.partners().hasValue()
                    ? "No partner servers yet."
                    : "Loading partner servers...";
        };
    }

    /** The partners with a valid server address as list rows, featured ones first. */
    public static List<ServerSelectionList.Entry> createEntries(JoinMultiplayerScreen screen,
                                                                List<Models.Partner> partners) {
        List<ServerSelectionList.Entry> entries = new ArrayList<>();
        if (partners == null) return entries;

        List<Models.Partner> joinable = new ArrayList<>();
        for (Models.Partner p : partners) {
            // Null, blank or unparsable addresses are dropped, so each PartnerServerEntry has a
            // usable address.
            if (p.serverAddress() != null && !p.serverAddress().isBlank()
                    && ServerAddress.isValidAddress(p.serverAddress())) {
                joinable.add(p);
            }
        }
        // Sorting by the negated flag puts featured partners (false < true) first. List.sort is
        // stable, so the backend order is kept within each group.
        joinable.sort(Comparator.comparing(p -> !p.featured()));
        for (Models.Partner p : joinable) {
            entries.add(new PartnerServerEntry(screen, p));
        }
        return entries;
    }

    // ----- crown -----

    // The crown, one 9x7 row per string: 'X' = filled. Rows 0-1 the spires,
    // 2-4 the body, 5 a gap, 6 the band.
    private static final String[] CROWN = {
            "X...X...X",
            "XX.XXX.XX",
            "XXXXXXXXX",
            "XXXXXXXXX",
            "XXXXXXXXX",
            ".........",
            "XXXXXXXXX",
    };
    public static final int CROWN_WIDTH = 9;
    public static final int CROWN_HEIGHT = 7;

    /** The crown as run-length filled rectangles; top-left corner at (x, y). */
    public static void crown(GuiGraphicsExtractor g, int x, int y) {
        for (int row = 0; row < CROWN.length; row++) {
            // The two spire rows are light, the band is dark, and the body in between is the base
            // gold.
            int color = row <= 1 ? GOLD_LIGHT : row == CROWN.length - 1 ? GOLD_DARK : GOLD;
            String line = CROWN[row];
            int start = -1;
            // Runs one past the end so a fill reaching the last column is flushed. For example,
            // row 1 "XX.XXX.XX" gives the runs 0-2, 3-6 and 7-9.
            for (int col = 0; col <= line.length(); col++) {
                boolean filled = col < line.length() && line.charAt(col) == 'X';
                if (filled && start < 0) start = col;
                if (!filled && start >= 0) {
                    g.fill(x + start, y + row, x + col, y + row + 1, color);
                    start = -1;
                }
            }
        }
    }

    /** Pixel width of {@link #vipBadge}, for clamping entry names so badges never collide. */
    public static int vipBadgeWidth() {
        // Padding of 4, the crown, a 3 px gap, the text and 4 px of padding. vipBadge lays out
        // these same offsets, so the two must stay in step.
        return 4 + CROWN_WIDTH + 3 + RenderUtil.width("VIP") + 4;
    }

    /** A translucent VIP badge with a crown and a gold "VIP"; top-left corner at (x, y). */
    public static void vipBadge(GuiGraphicsExtractor g, int x, int y) {
        int w = vipBadgeWidth();
        // 11 px tall, which fits 7 px of crown at y+2 and the text at y+2.
        RenderUtil.roundedRect(g, x, y, w, 11, 3, 0x40F59E0B);
        RenderUtil.roundedOutline(g, x, y, w, 11, 3, 0xC0FBBF24);
        crown(g, x + 4, y + 2);
        RenderUtil.text(g, "VIP", x + 4 + CROWN_WIDTH + 3, y + 2, GOLD, false);
    }

    // ----- list rows -----

    /** A section header: optional crown, title, entry count and a fading accent line. */
    public static final class Header extends ServerSelectionList.Entry {
        private final String title;
        private final boolean vip;
        private final IntSupplier count;

        public Header(String title, boolean vip, IntSupplier count) {
            this.title = title;
            this.vip = vip;
            this.count = count;
        }

        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovering, float partialTick) {
            int x = getContentX();
            // Centres the 8 px text line vertically within the row.
            int y = getContentY() + (getContentHeight() - 8) / 2;

            int tx = x + 2;
            if (vip) {
                crown(g, tx, y);
                tx += CROWN_WIDTH + 5;
            }

            int color = vip ? GOLD : Theme.TEXT;
            RenderUtil.text(g, title, tx, y, color, true);
            tx += RenderUtil.width(title) + 5;

            String n = String.valueOf(count.getAsInt());
            RenderUtil.text(g, n, tx, y, Theme.TEXT_DIM, false);
            tx += RenderUtil.width(n) + 6;

            int lineColor = vip ? 0xFFF59E0B : Theme.accent();
            int right = getContentRight() - 2;
            // The accent line is skipped when the title and count already reach the right edge.
            if (right > tx) {
                RenderUtil.horizontalGradient(g, tx, y + 4, right - tx, 1,
                        ColorUtil.withAlpha(lineColor, 144), ColorUtil.withAlpha(lineColor, 0));
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Headers and hints are inert. Returning false keeps clicks from selecting them.
            return false;
        }

        public void join() {
        }

        public Component getNarration() {
            return Component.literal(title);
        }

        protected boolean matches(ServerSelectionList.Entry entry) {
            // Identity matching, since these rows have no stable key.
            return entry == this;
        }
    }

    /** A non-interactive status line (loading / unavailable) inside a section. */
    public static final class Hint extends ServerSelectionList.Entry {
        private final Supplier<String> text;

        public Hint(Supplier<String> text) {
            this.text = text;
        }

        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Indented by the crown's width plus its gap, so the hint lines up with the header
            // title that follows the crown.
            RenderUtil.text(g, text.get(), getContentX() + 2 + CROWN_WIDTH + 5,
                    getContentY() + (getContentHeight() - 8) / 2, Theme.TEXT_DIM, false);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public void join() {
        }

        public Component getNarration() {
            return Component.literal(text.get());
        }

        protected boolean matches(ServerSelectionList.Entry entry) {
            return entry == this;
        }
    }
}
