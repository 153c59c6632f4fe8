/*
 * Reads the song the local player is playing in Spotify, optionally shares it through the backend,
 * and fetches the songs of other client users in the same level for display next to their names. A
 * tick counter drives two cadences. Every 100 ticks update withdraws or shares the local song,
 * reads it when needed and sends the UUIDs of qualifying players to the backend lookup. On the
 * other 40-tick multiples the local song is read again only while the HUD element is visible.
 * Reads run asynchronously behind the reading flag, and their results are applied on the client
 * thread. The static line and above methods reach the module through the last constructed
 * instance, and SpotifyHud draws the local song.
 */
package de.melnetra.modules.misc;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.spotify.SpotifyReader;
import de.melnetra.spotify.SpotifyReader.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Shows which song other MelneTra players are listening to, and your own song. */
public class Spotify extends de.melnetra.modules.Module {

    /** How often the local player's song is shared and others' songs are refreshed (5s). */
    private static final int INTERVAL_TICKS = 100;
    /** How often the local song is read while its HUD is visible (2s). */
    private static final int READ_TICKS = 40;

    private static final int SPOTIFY_GREEN = 0x1DB954;
    /**
     * 32 blocks squared, so line can compare against a squared camera distance without a square
     * root.
     */
    private static final double MAX_DISTANCE_SQ = 32.0 * 32.0;

    /**
     * Assigned in the constructor; the static methods read whichever module was constructed last.
     */
    private static Spotify instance;

    private final BooleanSetting share = add(new BooleanSetting("Share my song",
            "Other MelneTra players see which song you are listening to on Spotify", false));
    private final ModeSetting position = add(new ModeSetting("Song Position",
            "Where the song of other players is shown: under or above their name",
            "Below name", "Below name", "Above name"));

    private final SpotifyHud hudElement = hud(new SpotifyHud());

    private Track localTrack;
    private int ticks;
    /**
     * True while a read is pending, so the tick handler never starts two overlapping reads.
     */
    private boolean reading;

    public Spotify() {
        super("Spotify", "Shows which song other MelneTra players are listening to",
                Category.MISC, true);
        instance = this;

        on(Events.ClientTick.class, e -> {
            // Example: t = 0 runs update, 40 and 80 read if visible, 100 runs update, and 200 runs
            // only update although it is also a multiple of 40.
            int t = ticks++;
            if (t % INTERVAL_TICKS == 0) {
                update();
            } else if (t % READ_TICKS == 0 && hudElement.isVisible()) {
                readLocal();
            }
        });
    }

    @Override
    protected void onEnable() {
        ticks = 0;
    }

    @Override
    protected void onDisable() {
        // Without a backend nothing is withdrawn and the last local song stays set.
        Backend backend = backend();
        if (backend == null) {
            return;
        }
        backend.spotify().share(null);
        backend.spotify().clearOthers();
        localTrack = null;
    }

    private static Backend backend() {
        MelneTra client = MelneTra.getOrNull();
        return client == null ? null : client.backend();
    }

    private void update() {
        Backend backend = backend();
        if (backend == null) {
            return;
        }
        // Turning sharing off withdraws the song on the next update, before any new read.
        if (!share.isEnabled()) {
            backend.spotify().share(null);
        }
        // The local song is only needed for sharing or the HUD; otherwise it is dropped so a stale
        // one is not shown later.
        if (share.isEnabled() || hudElement.isVisible()) {
            readLocal();
        } else {
            localTrack = null;
        }

        // Refresh the songs of the other MelneTra players in the world
        if (mc.level == null || mc.player == null) {
            // Outside a world the other players' songs are dropped and no lookup is made.
            backend.spotify().clearOthers();
            return;
        }
        List<UUID> players = new ArrayList<>();
        for (AbstractClientPlayer player : mc.level.players()) {
            // The local player and players not known to use MelneTra are skipped, so lookups only
            // carry other MelneTra users.
            if (player != mc.player && backend.cosmetics().usesMelneTra(player.getUUID())) {
                players.add(player.getUUID());
            }
        }
        // The list is sent even when empty.
        backend.spotify().lookup(players);
    }

    private void readLocal() {
        if (reading) {
            return;
        }
        reading = true;
        // The future may complete on another thread; mc.execute moves the handling onto the client
        // thread before any field is touched.
        SpotifyReader.read().whenComplete((track, error) -> mc.execute(() -> {
            reading = false;
            // reading is cleared first so reads can restart after re-enabling; a result that
            // arrives after disabling is discarded, so a withdrawn song is not shared again.
            if (!isEnabled()) {
                return;
            }
            // A failed read is treated like nothing playing.
            localTrack = error == null ? track : null;
            Backend backend = backend();
            if (backend != null && share.isEnabled()) {
                backend.spotify().share(localTrack);
            }
        }));
    }

    /** The song the local player listens to, or null if Spotify is not playing. */
    public Track localTrack() {
        return localTrack;
    }

    /** Whether the song of other players should be rendered above their name tag. */
    public static boolean above() {
        return instance != null && instance.position.is("Above name");
    }

    /** The line to render for another player, or null if no song should be shown. */
    public static Component line(UUID player, double distanceToCameraSq) {
        // No line when the module is missing or disabled, or when the player is more than 32
        // blocks from the camera.
        if (instance == null || !instance.isEnabled() || distanceToCameraSq > MAX_DISTANCE_SQ) {
            return null;
        }
        Backend backend = backend();
        Track track = backend == null ? null : backend.spotify().track(player);
        if (track == null) {
            return null;
        }
        MutableComponent line = Component.literal("♫ ")
                .withStyle(Style.EMPTY.withColor(SPOTIFY_GREEN))
                .append(Component.literal(shorten(track.title(), 32))
                        .withStyle(Style.EMPTY.withColor(0xFFFFFF)));
        // The artist follows in gray after a dash, only when it is non-empty.
        if (!track.artist().isEmpty()) {
            line.append(Component.literal(" – " + shorten(track.artist(), 24))
                    .withStyle(Style.EMPTY.withColor(0xAAAAAA)));
        }
        return line;
    }

    /** Chat formatting codes would mess up the colors of the name tag, so they are removed. */
    private static String shorten(String text, int max) {
        text = text.replace("§", "");
        // E.g. a 40-character title with max 32 keeps its first 31 characters, strips trailing
        // spaces and adds "…", so the result is never longer than max.
        return text.length() <= max ? text : text.substring(0, max - 1).stripTrailing() + "…";
    }

    /** Custom HUD element: album-art placeholder, song title and artist. */
    private final class SpotifyHud extends HUDElement {

        private static final int ICON = 16;

        private final BooleanSetting showArtist = setting(new BooleanSetting("Show Artist",
                "Show the artist under the song", true));
        private final BooleanSetting equalizer = setting(new BooleanSetting("Equalizer",
                "Small animated bars next to the song", true));
        private final NumberSetting maxWidth = setting(new NumberSetting("Max Width",
                "Longer names are shortened", 160, 80, 300, 10).suffix("px"));

        SpotifyHud() {
            super("spotify", "Spotify", 0, 0.62);
            // The base element's accent label setting is never shown for this element.
            accentLabel.visibleWhen(() -> false);
        }

        private Track track(boolean preview) {
            // A sample song appears only in preview and only when nothing is playing, so the
            // element can still be placed; a real song wins even in preview.
            if (localTrack == null && preview) {
                return new Track("Song title", "Artist");
            }
            return localTrack;
        }

        private boolean twoLines(Track t) {
            return showArtist.isEnabled() && t != null && !t.artist().isEmpty();
        }

        private int textWidth(Track t) {
            if (t == null) {
                return 0;
            }
            // Text is shortened to 80 characters before measuring and then clamped to Max Width,
            // matching the trimming in renderContent.
            int w = RenderUtil.width(shorten(t.title(), 80));
            if (twoLines(t)) {
                w = Math.max(w, RenderUtil.width(shorten(t.artist(), 80)));
            }
            return Math.min(w, maxWidth.getInt());
        }

        @Override
        public boolean hasContent() {
            // Content depends only on a real local song, not on the preview sample.
            return localTrack != null;
        }

        @Override
        public int getWidth() {
            // Sizing always uses the preview rule, so the sample song gets the same size as a real
            // one.
            Track t = track(true);
            return 29 + textWidth(t) + (equalizer.isEnabled() ? 12 : 0);
        }

        @Override
        public int getHeight() {
            return twoLines(track(true)) ? 28 : 24;
        }

        @Override
        protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
            Track t = track(preview);
            if (t == null) {
                return;
            }
            int h = getHeight();
            int cx = 12;
            // Vertical centre for the icon, e.g. 12 for the one-line height of 24.
            int cy = h / 2;

            // Album-art placeholder
            RenderUtil.circle(g, cx, cy, ICON / 2, 0xFF1DB954);
            g.text(RenderUtil.font(), "♫", cx - RenderUtil.width("♫") / 2 + 1, cy - 4,
                    0xFF000000, false);

            int tx = 25;
            int room = maxWidth.getInt();
            String title = RenderUtil.trim(shorten(t.title(), 80), room);
            if (twoLines(t)) {
                text(g, title, tx, 5, textColor.getColor());
                text(g, RenderUtil.trim(shorten(t.artist(), 80), room), tx, 15, 0xFFAAAAAA);
            } else {
                // A single line is centred, e.g. (24 - 8) / 2 = 8.
                text(g, title, tx, (h - 8) / 2, textColor.getColor());
            }

            if (equalizer.isEnabled()) {
                // The bars start 5 px after the measured text width, so they follow the clamped
                // text, not Max Width.
                int ex = tx + textWidth(t) + 5;
                long now = System.currentTimeMillis();
                for (int i = 0; i < 3; i++) {
                    // Each bar swings between 0 and 1 with its own period and phase, so bh runs
                    // from 2 to 8 px and the bars stand on a shared baseline at cy + 4.
                    float v = (float) (0.5 + 0.5 * Math.sin(now / (140.0 + i * 37) + i * 1.7));
                    int bh = 2 + Math.round(v * 6);
                    RenderUtil.rect(g, ex + i * 3, cy + 4 - bh, 2, bh, 0xFF1DB954);
                }
            }
        }
    }
}
