package de.melnetra.modules.misc;

import static de.melnetra.Frames.isDrawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.settings.BooleanSetting;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;
import standin.spotify.Playerctl;

/** The Spotify module reads the track through playerctl (the stand-in script), draws it and shares it via the backend. */
class SpotifyTest {

    @TempDir
    static Path runDir;

    private static BackendServer backend;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Cleared at both ends so no playerctl state passes between test classes.
        Playerctl.clear();
        backend = new BackendServer(null).start();
        // The backend address is set before Host.start.
        System.setProperty("melnetra.backend", backend.url());
        host = Host.start(runDir);
        // The world is joined once for all tests. The lookup test adds a second player to this
        // level.
        host.join(0, 64, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        Playerctl.clear();
        backend.stop();
    }

    /** Ticks the client until the condition holds (at most 20 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        Frames.until(host, 20_000, 1, condition);
    }

    /** The title the backend gives other players for the local player's track, or null. */
    private static String sharedTitle() {
        // Asks as Alex for the local player's uuid, which is the view another player gets. An
        // empty list means nothing is shared.
        JsonArray players = backend.as("Alex", "POST", "/v1/spotify/players",
                "{\"uuids\":[\"" + host.mc.getUser().getProfileId() + "\"]}").body().getAsJsonObject().getAsJsonArray("players");
        return players.isEmpty() ? null : players.get(0).getAsJsonObject().get("title").getAsString();
    }

    @Test
    void hudShowsTheTrackWhilePlaying() throws Exception {
        Playerctl.set("Playing", "Blue Monday", "New Order");
        await(() -> isDrawn(host, "Blue Monday"));
        assertTrue(isDrawn(host, "New Order"));

        // A paused track is no longer drawn.
        Playerctl.set("Paused", "Blue Monday", "New Order");
        await(() -> !isDrawn(host, "Blue Monday"));

        Playerctl.set("Playing", "Heroes", "David Bowie");
        await(() -> isDrawn(host, "Heroes"));
        // no player running at all
        Playerctl.clear();
        await(() -> !isDrawn(host, "Heroes"));
    }

    @Test
    void sharesTheOwnTrackAndShowsOthersFromTheLookup() throws Exception {
        // another MelneTra player, online, listening to a song, standing in the world
        UUID alex = backend.addUser("Alex");
        backend.as("Alex", "POST", "/v1/me/heartbeat", "{}");
        // Alex's track has to be stored before the lookup runs, or there is no line to show.
        backend.as("Alex", "PUT", "/v1/me/spotify", "{\"track\":{\"title\":\"Song 2\",\"artist\":\"Blur\"}}");
        AbstractClientPlayer other = new AbstractClientPlayer();
        other.uuid = alex;
        other.name = "Alex";
        host.mc.level.players.add(other);

        Spotify spotify = MelneTra.get().modules().get(Spotify.class);
        BooleanSetting share = (BooleanSetting) spotify.getSettings().stream()
                .filter(s -> s.getName().equals("Share my song")).findFirst().orElseThrow();
        // Sharing the local track needs this setting on.
        share.set(true);
        Playerctl.set("Playing", "Karma Police", "Radiohead");

        // the line AvatarRendererMixin puts under Alex's name tag, up to 32 blocks away
        await(() -> Spotify.line(alex, 10 * 10) != null);
        // Format is "♫ title – artist".
        assertEquals("♫ Song 2 – Blur", Spotify.line(alex, 10 * 10).getString());
        // 33 * 33 = 1089 is more than 32 * 32 = 1024, so 33 blocks is out of range.
        assertNull(Spotify.line(alex, 33 * 33));
        await(() -> "Karma Police".equals(sharedTitle()));

        // turning sharing off withdraws the track on the next update
        share.set(false);
        await(() -> sharedTitle() == null);
    }
}
