package de.melnetra.backend;

import de.melnetra.MelneTra;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Renders the backend badge icon as a name prefix via the client-bundled
 * {@code melnetra:badge} font.
 *
 * <p>Regular badge-holders show the static {@link #ICON} glyph; admins get the
 * animated crown — a sprite sheet of short-lived glyphs played in sequence
 * ({@link #SHINE_FIRST}–{@link #SHINE_FIRST} + {@link #SHINE_FRAMES}) followed
 * by a static crown ({@link #ADMIN_ICON}) for the rest of the cycle.
 */
public final class Badge {
    /** The font carrying the badge glyphs. */
    private static final FontDescription FONT = new FontDescription.Resource(MelneTra.id("badge"));
    /** The static badge icon glyph (U+E000). */
    private static final String ICON = "\uE000";
    /** The static crown an admin is shown after the shine finishes (U+E001). */
    private static final String ADMIN_ICON = "\uE001";
    /** The icon a partner is shown (U+E002). */
    private static final String PARTNER_ICON = "\uE002";
    /** First codepoint of the shine sprite-sheet glyphs (U+E010 … U+E017). */
    private static final int SHINE_FIRST = 0xE010;
    /**
     * Eight frames of 70 ms make the shine take 560 ms of each 2600 ms cycle; the crown holds for
     * the remaining 2040 ms.
     */
    private static final int SHINE_FRAMES = 8;
    /** How long each shine frame holds before the next flashes past. */
    private static final long SHINE_FRAME_MS = 70;
    /** The shine plays at the start of every cycle of this length, then the crown holds. */
    private static final long SHINE_CYCLE_MS = 2600;

    private Badge() {}

    /** Whether {@code player} shows any badge at all. */
    public static boolean shows(UUID player) {
        MelneTra client = MelneTra.getOrNull();
        // Every link is null-checked so this can be called before the client or backend exists and
        // simply answers false.
        return client != null && client.backend() != null && client.backend().cosmetics().hasBadge(player);
    }

    /**
     * The badge glyph followed by {@code name}.
     */
    public static Component prefix(UUID player, Component name) {
        // Unlike shows, this assumes the client and backend are present; callers should check
        // shows first.
        CosmeticManager cosmetics = MelneTra.get().backend().cosmetics();
        // Admin takes precedence over partner, and partner over the plain badge.
        String glyph = cosmetics.isAdmin(player) ? adminGlyph()
                : cosmetics.isPartner(player) ? PARTNER_ICON : ICON;
        MutableComponent icon = Component.literal(glyph)
                .withStyle(Style.EMPTY.withFont(FONT).withColor(0xFFFFFF));
        return Component.empty().append(icon).append(" ").append(name);
    }

    /**
     * The shine frame for the current point in the cycle, settling into the
     * static crown for whatever time is left.
     */
    private static String adminGlyph() {
        // Based on wall-clock time, all admin badges shine in step and the frame changes between
        // calls without any stored state.
        long t = System.currentTimeMillis() % SHINE_CYCLE_MS;
        // For example t = 300 gives frame 4, glyph U+E014; t = 600 gives frame 8, past the sheet,
        // so the static crown is shown.
        int frame = (int) (t / SHINE_FRAME_MS);
        return frame < SHINE_FRAMES ? Character.toString(SHINE_FIRST + frame) : ADMIN_ICON;
    }
}
