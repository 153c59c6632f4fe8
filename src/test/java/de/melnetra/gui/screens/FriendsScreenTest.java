/*
 * Drives the friends screen of the click panel against a BackendServer on which the other players
 * act through operator calls and HTTP calls made as them. start seeds five users, two friendships
 * and a conversation with Alex, points the client at that server and opens the panel. The ordered
 * cases then share that one client, account and server, and each starts where the previous one
 * left the screen and the friend lists. Each case checks both the text drawn on the screen and the
 * server's own view through serverList and history, so reordering the cases breaks their
 * expectations.
 */
package de.melnetra.gui.screens;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.gui.ClickGUI;
import de.melnetra.modules.misc.ClientNotifications;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/**
 * The friends screen against the stand-in backend: the other players act through the server's
 * operator calls and HTTP calls as them. The cases run in order on one account.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FriendsScreenTest {

    /**
     * JUnit gives the static field one directory for the whole class, and every case runs in the
     * host started there.
     */
    @TempDir
    static Path runDir;

    /**
     * Shared by all ordered cases; created once in start and stopped in stop.
     */
    private static BackendServer server;
    private static Host host;
    private static Backend backend;

    /** Player and Alex have a long history from June 2025; Alex wrote twice today, unread. Bob is an offline friend. */
    @BeforeAll
    static void start() throws Exception {
        server = new BackendServer(null).start();
        // Five accounts: Player is the client's own account, and the rest act through server.as.
        for (String name : List.of("Player", "Alex", "Bob", "Carl", "Dana")) server.addUser(name);
        befriend("Alex");
        befriend("Bob");
        // The clock is held in the past while the old messages are written, so they carry an old
        // day and the chat shows a date separator for them.
        server.setClock(Instant.parse("2025-06-10T12:00:00Z"));
        // 55 messages are more than the 50 newest that the chat loads first, so reading the oldest
        // one needs at least one more page.
        for (int i = 1; i <= 55; i++) server.message("Player", "Alex", "old " + i);
        // Back to the real time, so the two new messages fall on today and sit under a "Today"
        // separator.
        server.setClock(Instant.now());
        server.message("Alex", "Player", "hello");
        server.message("Alex", "Player", "are you there?");
        // Only Alex sends a heartbeat, so the list counts one friend online and shows Bob as
        // offline.
        server.as("Alex", "POST", "/v1/me/heartbeat", "{}");

        // Set before Host.start, so the client started there talks to this server.
        System.setProperty("melnetra.backend", server.url());
        host = Host.start(runDir);
        // With animation speed 0, each frame is drawn at its final position, so the y comparisons
        // and clicks hit their targets.
        MelneTra.get().settings().animationSpeed.set(0.0);
        // Notifications stay up long enough for the later cases to find their text.
        MelneTra.get().modules().get(ClientNotifications.class).duration.set(10.0);
        backend = MelneTra.get().backend();
        // Waits until the friends list has arrived and Alex's unread count is known; the badges in
        // case 1 depend on both.
        until(host, () -> backend.friends().get() != null && backend.chat().unread(uuid("Alex")) > 0);
        // Pressing and releasing 229 opens the ClickGUI that case 1 starts from.
        host.key(229);
        host.release(229);
        assertInstanceOf(ClickGUI.class, host.screen());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void befriend(String name) {
        server.as(name, "POST", "/v1/me/friends/requests", "{\"username\":\"Player\"}");
        // The request goes from the friend to Player, and Player accepts it by the requester's
        // uuid.
        server.as("Player", "POST", "/v1/me/friends/requests/" + uuid(name) + "/accept", null);
    }

    private static String uuid(String name) {
        // Builds a name-based UUID from "OfflinePlayer:" plus the name. The cases compare it with
        // the server's "from" fields, so the server must derive user ids the same way.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
    }

    /** The first text drawn that starts with {@code prefix} (the list is drawn before the chat), or null. */
    private static DrawnText drawn(String prefix) {
        // Renders a fresh frame on every call, so the result reflects the screen's current state
        // rather than a cached one.
        return host.render().stream().filter(t -> t.text().startsWith(prefix)).findFirst().orElse(null);
    }

    /** The uuids of a list of the player's friends data on the server: friends, incoming or outgoing. */
    private static List<String> serverList(String name, String list) {
        List<String> out = new ArrayList<>();
        // Collects each entry's username field, for example ["Player"] for Carl's incoming list
        // after case 3's request.
        for (JsonElement e : server.as(name, "GET", "/v1/me/friends", null).body().getAsJsonObject().getAsJsonArray(list)) {
            out.add(e.getAsJsonObject().get("username").getAsString());
        }
        return out;
    }

    private static JsonArray history(String name, String friend) {
        // The limit of 100 covers every message in the conversation. The array runs oldest first,
        // so getLast is the newest message.
        return server.as(name, "GET", "/v1/me/friends/" + uuid(friend) + "/messages?limit=100", null).body()
                .getAsJsonObject().getAsJsonArray("messages");
    }

    @Test
    @Order(1)
    void listWithOnlineStateAndUnreadBadges() {
        // The sidebar counts the unread messages beside "Friends".
        DrawnText entry = drawn("Friends");
        // The badge "2" must be on the same row as the sidebar's "Friends" entry and to its right.
        assertTrue(host.render().stream().anyMatch(t -> t.text().equals("2") && t.y() == entry.y() && t.x() > entry.x()));
        click(host, "Friends");
        assertInstanceOf(FriendsScreen.class, host.screen());

        assertNotNull(drawn("2 friends  \u2022  1 online with MelneTra"));
        assertNotNull(drawn("Friends  (2/200)"));
        DrawnText alex = drawn("Alex"), bob = drawn("Bob");
        assertTrue(alex.y() < bob.y(), "online friends first");
        assertNotNull(drawn("2 new messages"));
        // A "2" between Alex's and Bob's rows is the unread badge on Alex's row.
        assertTrue(host.render().stream().anyMatch(t -> t.text().equals("2") && t.y() > alex.y() && t.y() < bob.y()));
        assertNotNull(drawn("Offline"));
    }

    @Test
    @Order(2)
    void chatReadsPagesBackAndSends() throws InterruptedException {
        click(host, "Alex");
        until(host, () -> drawn("are you there?") != null);
        assertNotNull(drawn("Today"));
        // Opening the chat clears the unread line in the list.
        assertNull(drawn("2 new messages"));
        // Waits until the server has marked every message from Alex as read; messages Player sent
        // are skipped.
        until(host, () -> history("Alex", "Player").asList().stream().allMatch(m -> m.getAsJsonObject().get("read").getAsBoolean()
                || !m.getAsJsonObject().get("from").getAsString().equals(uuid("Alex"))));

        // The wheel up to the top loads the page before the 50 newest messages; the oldest then shows.
        DrawnText bubble = drawn("are you there?");
        // Each wheel turn waits until the conversation stops loading, so the next scroll is not
        // lost on a page still in flight.
        for (int i = 0; i < 3; i++) {
            host.scroll(bubble.x(), bubble.y(), 100);
            until(host, () -> !backend.chat().conversation(uuid("Alex")).isLoading());
        }
        assertNotNull(drawn("old 1"));
        assertNotNull(drawn("10.06.2025"));

        // Enter sends; once the server has it the text leaves the field for a bubble above it.
        host.type("hi Alex");
        // Remembers where the input field draws the typed text, to tell the field from a sent
        // bubble later.
        int field = drawn("hi Alex").y();
        host.key(40);
        // Done once at least one "hi Alex" is drawn and every copy lies above the field: the field
        // is empty and only the bubble remains.
        until(host, () -> {
            List<DrawnText> shown = host.render().stream().filter(t -> t.text().equals("hi Alex")).toList();
            return !shown.isEmpty() && shown.stream().allMatch(t -> t.y() < field);
        });
        JsonObject sent = history("Alex", "Player").asList().getLast().getAsJsonObject();
        assertEquals("hi Alex", sent.get("content").getAsString());
        assertEquals(uuid("Player"), sent.get("from").getAsString());

        // Alex answers while the chat is open: it shows up without a badge and is read at once.
        server.as("Alex", "POST", "/v1/me/friends/" + uuid("Player") + "/messages", "{\"content\":\"welcome back\"}");
        until(host, () -> drawn("welcome back") != null);
        // Read at once on the server, because the chat is open when the message arrives.
        until(host, () -> history("Player", "Alex").asList().getLast().getAsJsonObject().get("read").getAsBoolean());
        assertEquals(0, backend.chat().unread(uuid("Alex")));
    }

    @Test
    @Order(3)
    void sendWithdrawAcceptAndDeclineRequests() throws InterruptedException {
        // 41 leaves the chat.
        host.key(41); // leaves the chat, the screen stays
        assertInstanceOf(FriendsScreen.class, host.screen());
        click(host, "Minecraft name");
        // The field drops the space and the "!", so the request goes to Carl.
        host.type("Ca rl!"); // only name characters get in
        host.key(40);
        until(host, () -> drawn("Sent  (1)") != null);
        assertNotNull(drawn("Friend request sent to Carl"));
        // The request is checked from Carl's side on the server.
        assertEquals(List.of("Player"), serverList("Carl", "incoming"));

        // The ✖ on the sent-request row withdraws it.
        click(host, "\u2716");
        until(host, () -> drawn("Sent  (1)") == null);
        assertEquals(List.of(), serverList("Carl", "incoming"));

        // Dana's request reaches the client only after Refresh.
        server.as("Dana", "POST", "/v1/me/friends/requests", "{\"username\":\"Player\"}");
        click(host, "Refresh");
        until(host, () -> drawn("Requests  (1)") != null);
        assertNotNull(drawn("Wants to be friends"));
        // ✔ accepts, which makes the friend count 3: Alex, Bob and Dana.
        click(host, "\u2714");
        until(host, () -> drawn("Friends  (3/200)") != null);
        assertTrue(serverList("Player", "friends").contains("Dana"));
        assertNotNull(drawn("You are now friends with Dana"));

        server.as("Carl", "POST", "/v1/me/friends/requests", "{\"username\":\"Player\"}");
        click(host, "Refresh");
        until(host, () -> drawn("Requests  (1)") != null);
        // Here ✖ declines Carl's incoming request, so Carl's outgoing list is empty afterwards.
        click(host, "\u2716");
        until(host, () -> drawn("Requests  (1)") == null);
        assertEquals(List.of(), serverList("Carl", "outgoing"));
        assertFalse(serverList("Player", "friends").contains("Carl"));
    }

    @Test
    @Order(4)
    void removeAFriendWithTwoClicks() throws InterruptedException {
        click(host, "Bob");
        // The first click only turns the button into "Sure?", and the server still lists Bob.
        click(host, "Remove friend");
        assertNotNull(drawn("Sure?"));
        assertTrue(serverList("Player", "friends").contains("Bob"));
        click(host, "Sure?");
        // With Bob gone, Alex and Dana remain, so the count drops back to 2.
        until(host, () -> drawn("Friends  (2/200)") != null);
        assertFalse(serverList("Bob", "friends").contains("Player"));
        // The removed friend's chat closes, and the placeholder takes its place.
        assertNotNull(drawn("Pick a friend to chat"));
    }

    @Test
    @Order(5)
    void anAcceptedRequestAndAMessageFromAnotherChatAreAnnounced() throws InterruptedException {
        click(host, "Minecraft name");
        host.type("Carl");
        host.key(40);
        until(host, () -> drawn("Sent  (1)") != null);
        // Carl accepts on the server only, so the client learns of it through Refresh.
        server.as("Carl", "POST", "/v1/me/friends/requests/" + uuid("Player") + "/accept", null);
        click(host, "Refresh");
        // Matched by prefix, because a notification card can cut a long message short.
        until(host, () -> drawn("Carl accepted your") != null);
        assertNotNull(drawn("Friends  (3/200)"));

        // Alex writes while Dana's chat is open: a notification, and the badge on Alex's row
        click(host, "Dana");
        // Sent while Dana's chat is open, so it is announced instead of being read.
        server.as("Alex", "POST", "/v1/me/friends/" + uuid("Player") + "/messages", "{\"content\":\"ping from Alex\"}");
        until(host, () -> drawn("ping from Alex") != null);
        // The badge on Alex's row counts only this one message, because everything earlier was
        // read in case 2.
        assertNotNull(drawn("1 new message"));
        host.key(41); // the first Esc leaves the chat field, the second the chat
        host.key(41);
        assertNotNull(drawn("Pick a friend to chat"));
    }

    @Test
    @Order(6)
    void anUnknownNameIsReported() throws InterruptedException {
        click(host, "Minecraft name");
        // A two-letter name is refused on the client, and no request reaches the server.
        host.type("ab"); // too short: refused before any request
        host.key(40);
        assertNotNull(drawn("Enter a valid Minecraft name"));
        // Two presses of 42 clear the two characters typed, so the field then holds only "Nobody".
        host.key(42);
        host.key(42);
        host.type("Nobody");
        host.key(40);
        until(host, () -> drawn("No MelneTra player is called Nobody") != null);
        // Carl became a friend in case 5, so an empty outgoing list also shows that no request to
        // "Nobody" was stored.
        assertEquals(List.of(), serverList("Player", "outgoing"));

        // Close leaves the friends screen for the panel it was opened from.
        click(host, "Close");
        assertInstanceOf(ClickGUI.class, host.screen());
    }
}
