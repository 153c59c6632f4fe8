/*
 * Runs three ordered tests against one OnlineClient on 6 December, and each test builds on the
 * state the previous one left behind. Order 1 moves the server's clock to 5 December, so order 2
 * opens door 5 and books 25 EyCoins. Order 3 then claims the 10-coin daily reward, and the ledger
 * balance reaches 25 + 10 = 35. lastBooking reads the player's wallet from the server to check
 * each booking.
 */
package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The EyCoins page and the advent calendar against the stand-in backend, on 6 December. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WalletAdventTest {

    /**
     * ARGB colours of the sidebar dots: gold marks a claimable EyCoins reward, red an unopened
     * advent door.
     */
    private static final int GOLD = 0xFFFBBF24;
    private static final int RED = 0xFFDC2626;

    @TempDir
    static Path runDir;

    private static OnlineClient client;

    @BeforeAll
    static void start() throws Exception {
        client = OnlineClient.start(runDir, OnlineClient.december(6), s -> { });
    }

    /** The newest booking in the server's ledger of the player. */
    private static JsonObject lastBooking() {
        // get(0) is taken as the newest booking and throws if the ledger is empty.
        JsonObject wallet = client.server.as("Player", "GET", "/v1/me/wallet", null).body().getAsJsonObject();
        return wallet.getAsJsonArray("transactions").get(0).getAsJsonObject();
    }

    @Test
    @Order(1)
    void aDoorTheServerHasNotReachedStaysLocked() throws Exception {
        client.openMenu("Advent");
        client.waitFor("Door 6 is waiting for you · click it to open");
        // the start announced the claimable reward and today's door
        assertTrue(client.notified("Claim 10 EyCoins in the menu"));
        assertTrue(client.notified("Door 6 is waiting for you under \"Advent\" in the menu"));
        // The server's calendar is a day behind the one on screen.
        client.server.setClock(OnlineClient.december(5));
        client.click("OPEN");
        client.waitFor("This door opens on 6"); // the notice, trimmed to its card
        // After the refusal the page follows the server's day and offers door 5.
        client.waitFor("Door 5 is waiting for you · click it to open");
    }

    @Test
    @Order(2)
    void openingTodaysDoorRevealsTheRewardAndBooksIt() throws Exception {
        client.openMenu("Advent");
        assertTrue(client.sidebarDot("Advent", RED));
        client.click("OPEN");
        client.waitFor("Door 5 opened!");
        assertTrue(client.drawn("+25"));
        // Once the door is opened, its red dot is gone.
        assertFalse(client.sidebarDot("Advent", RED));
        JsonObject booking = lastBooking();
        assertEquals("advent", booking.get("reason").getAsString());
        assertEquals(25, booking.get("amount").getAsInt());

        client.click("EyCoins");
        // The wallet page lists the advent booking with its door.
        client.waitFor("Advent calendar  Door 5");
    }

    @Test
    @Order(3)
    void claimingTheDailyRewardStartsTheStreak() throws Exception {
        client.openMenu("EyCoins");
        assertTrue(client.sidebarDot("EyCoins", GOLD));
        client.click("Claim 10 EyCoins");
        client.waitFor("Daily reward  Day 1");
        assertTrue(client.drawn("Streak: 1"));
        assertTrue(client.drawn("Next reward in"));
        // The shown balance animates, so frames are ticked until "35" is drawn.
        client.tickUntil(() -> client.texts().stream().anyMatch(t -> t.text().equals("35"))); // the balance counts up
        assertFalse(client.sidebarDot("EyCoins", GOLD));
        JsonObject booking = lastBooking();
        assertEquals("daily", booking.get("reason").getAsString());
        assertEquals(35, booking.get("balance").getAsInt());
    }
}
