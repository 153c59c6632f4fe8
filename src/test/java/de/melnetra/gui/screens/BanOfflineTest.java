/*
 * Runs one client against a test backend server whose state other users and an admin change behind
 * the client's back, then checks what the panel shows. The cases run in a fixed order on one
 * account and build on each other: the claimed reward leaves 10 coins, the heartbeat grant raises
 * that to 60, the friends badge grows from 3 to 4, and the server is stopped and restarted. The
 * ban comes last because it locks the client on its screen and ends the game.
 */
package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.backend.Backend;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the client shows when others act on the account: the friends badge, a claim from elsewhere, coins and
 * requests that come with the heartbeat, the server down, a ban.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BanOfflineTest {

    @TempDir
    static Path runDir;

    private static OnlineClient client;

    /** Before the client starts, Bob (a friend) has written twice and Alex has asked to be a friend. */
    @BeforeAll
    static void start() throws Exception {
        client = OnlineClient.start(runDir, OnlineClient.december(6), s -> {
            UUID player = s.addUser("Player");
            UUID bob = s.addUser("Bob");
            // Bob's request accepted by Player makes them friends, so his two messages count as
            // unread.
            s.as("Bob", "POST", "/v1/me/friends/requests", "{\"username\": \"Player\"}");
            s.as("Player", "POST", "/v1/me/friends/requests/" + bob + "/accept", null);
            s.as("Bob", "POST", "/v1/me/friends/" + player + "/messages", "{\"content\": \"hi\"}");
            s.as("Bob", "POST", "/v1/me/friends/" + player + "/messages", "{\"content\": \"are you on?\"}");
            s.as("Alex", "POST", "/v1/me/friends/requests", "{\"username\": \"Player\"}");
        });
    }

    @Test
    @Order(1)
    void friendsBadgeCountsUnreadMessagesAndRequests() throws Exception {
        client.openMenu("Online");
        // 3 is the two unread messages from Bob plus Alex's pending request.
        client.waitFor("Friends3"); // the sidebar row and its badge
        // what was waiting at the start is summed up once
        assertTrue(client.notified("Alex wants to be your friend"));
        assertTrue(client.notified("2 unread messages from friends"));
    }

    @Test
    @Order(2)
    void aRewardClaimedElsewhereIsNotPaidTwice() throws Exception {
        client.openMenu("EyCoins");
        client.waitFor("Claim 10 EyCoins");
        // The claim is made straight on the server first, so the client's later click meets an
        // already claimed reward.
        assertEquals(200, client.server.as("Player", "POST", "/v1/me/daily/claim", null).status());
        client.click("Claim 10 EyCoins");
        client.waitFor("You already claimed"); // the notice, trimmed to its card
        client.waitFor("Next reward in");
        assertFalse(client.sidebarDot("EyCoins", 0xFFFBBF24));
        JsonObject wallet = client.server.as("Player", "GET", "/v1/me/wallet", null).body().getAsJsonObject();
        // 10, not 20: only the claim made on the server was paid.
        assertEquals(10, wallet.get("coins").getAsInt());
    }

    @Test
    @Order(3)
    void theHeartbeatBringsCoinsAndRequestsFromElsewhere() throws Exception {
        client.openMenu("EyCoins");
        // Together with the earlier 10 coins this gives the 60 waited for below.
        client.server.grantCoins("Player", 50, "admin", null);
        client.server.as("Carl", "POST", "/v1/me/friends/requests", "{\"username\": \"Player\"}");
        // the next heartbeat is due (the server asks for one every 30 s)
        Field lastHeartbeat = Backend.class.getDeclaredField("lastHeartbeat");
        // Resetting the private timestamp to zero makes the next heartbeat due at once instead of
        // after the server's interval.
        lastHeartbeat.setAccessible(true);
        lastHeartbeat.setLong(client.backend, 0);
        // 4 is the earlier 3 plus Carl's new request.
        client.waitFor("Friends4");
        assertTrue(client.notified("Carl wants to be your friend"));
        client.waitFor("From the MelneTra team");
        client.tickUntil(() -> client.texts().stream().anyMatch(t -> t.text().equals("60"))); // the balance counts up
    }

    @Test
    @Order(4)
    void theServerDownShowsOfflineUntilARefreshReachesItAgain() throws Exception {
        client.openMenu("Online");
        client.server.stop();
        client.click("Refresh");
        client.waitFor("Offline: ");
        client.click("EyCoins");
        assertTrue(client.drawn("The MelneTra backend is not reachable."));

        // After restarting, a refresh from the Online page reconnects.
        client.server.start();
        client.click("Online");
        client.click("Refresh");
        client.waitFor("Connected as Player");
    }

    @Test
    @Order(5)
    void aBanLocksTheClientOnTheBanScreen() throws Exception {
        client.openMenu("Online");
        client.server.ban("Player", "Cheating in ranked games");
        client.click("Refresh");
        client.waitFor("Cheating in ranked games");
        assertInstanceOf(BanScreen.class, client.host.screen());
        assertTrue(client.drawn("Player is banned from MelneTra"));
        // The reason is stored in ban.json under the player's profile id.
        JsonObject stored = JsonParser.parseString(Files.readString(runDir.resolve("config/melnetra/ban.json"))).getAsJsonObject();
        assertEquals("Cheating in ranked games", stored.get(client.host.mc.getUser().getProfileId().toString()).getAsString());

        // Neither Escape nor the menu key leaves the ban screen; only Quit game ends it, stopping
        // the game.
        client.host.key(41);
        client.host.key(229);
        client.host.tick();
        assertInstanceOf(BanScreen.class, client.host.screen());
        client.click("Quit game");
        assertFalse(client.host.mc.running);
    }
}
