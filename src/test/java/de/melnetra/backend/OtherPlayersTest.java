package de.melnetra.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.Frames;
import de.melnetra.MelneTra;

import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/**
 * What the client learns about the other players in its level through the cosmetics lookup, the
 * change feed and the Spotify lookup: Alex is a MelneTra player who wears the badge and shares a
 * song, Zed does not use MelneTra.
 */
class OtherPlayersTest {

    @TempDir
    static Path runDir;

    private static BackendServer server;
    private static Host host;
    private static UUID alex, zed;

    @BeforeAll
    static void start() throws Exception {
        server = new BackendServer(null).start();
        server.setClock(Instant.now());
        // Alex's state is put on the server before the client starts, so the first lookups already
        // find it.
        server.as("Alex", "PUT", "/v1/me/cosmetics/equipped", "{\"slot\":\"badge\",\"cosmeticId\":\"badge_melnetra\"}");
        server.as("Alex", "POST", "/v1/me/heartbeat", "{}");
        server.as("Alex", "PUT", "/v1/me/spotify", "{\"track\":{\"title\":\"Song 2\",\"artist\":\"Blur\"}}");
        // Set before Host.start.
        System.setProperty("melnetra.backend", server.url());
        host = Host.start(runDir);
        host.join(0, 64, 0);
        alex = host.addPlayer("Alex", 2, 64, 3).getUUID();
        zed = host.addPlayer("Zed", -2, 64, 3).getUUID();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        Frames.until(host, 15_000, 5, done);
    }

    /** The name tag a new frame draws over this player. */
    private static String nameTag(String player) {
        // Renders first, so drawn holds this frame's entries; a player without a name tag fails
        // here.
        host.render();
        return host.drawn.stream().filter(d -> d.player().equals(player) && d.by().equals("name tag"))
                .map(d -> ((Component) d.what()).getString()).findFirst().orElseThrow();
    }

    /** The song line a new frame draws by this player's name tag (AvatarRendererMixin's, made by the host), or null. */
    private static String song(String player) {
        host.render();
        // Null when the frame draws no song line for this player.
        return host.drawn.stream().filter(d -> d.player().equals(player) && d.by().equals("song"))
                .map(d -> ((Component) d.what()).getString()).findFirst().orElse(null);
    }

    @Test
    void rolesPresenceAndSongFollowTheServer() throws InterruptedException {
        CosmeticManager cosmetics = MelneTra.get().backend().cosmetics();
        // Polled until both show, since the cosmetics and the song arrive through separate
        // lookups.
        until(() -> nameTag("Alex").equals("\uE000 Alex") && "♫ Song 2 – Blur".equals(song("Alex")));
        // Zed is not on MelneTra: nothing worn, no badge, never asked for his song.
        assertEquals("Zed", nameTag("Zed"));
        assertFalse(cosmetics.usesMelneTra(zed));
        assertNull(song("Zed"));

        // Roles come with the change feed: the partner mark, then the admin crown (shining at first).
        server.setRoles("Alex", false, true);
        until(() -> nameTag("Alex").equals("\uE002 Alex"));
        server.setRoles("Alex", true, false);
        // Waits on isAdmin, not the tag, since the crown's character is not a fixed one.
        until(() -> cosmetics.isAdmin(alex));
        char crown = nameTag("Alex").charAt(0);
        // The character's hex code is the failure message.
        assertTrue(crown == '\uE001' || crown >= '\uE010' && crown <= '\uE017', Integer.toHexString(crown));

        // Alex stops the song: it drops out with the next lookup.
        server.as("Alex", "PUT", "/v1/me/spotify", "{\"track\":null}");
        until(() -> song("Alex") == null);

        // Alex logs out: the feed reports him offline, and the badge goes.
        server.as("Alex", "PUT", "/v1/me/spotify", "{\"track\":{\"title\":\"Song 2\",\"artist\":\"Blur\"}}");
        until(() -> song("Alex") != null);
        server.as("Alex", "POST", "/v1/me/logout", null);
        until(() -> nameTag("Alex").equals("Alex"));
        assertFalse(cosmetics.usesMelneTra(alex));
        until(() -> song("Alex") == null);
    }
}
