package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.gui.ClickGUI;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Online page and the news reader against the stand-in backend: login, content tabs, website login, the
 * status banner, Online Services off and on, an expired session, logout.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlinePageTest {

    /**
     * One run directory for the whole class, because the client is started once in BeforeAll.
     */
    @TempDir
    static Path runDir;

    private static OnlineClient client;

    @BeforeAll
    static void start() throws Exception {
        // The client logs in during start, so every test begins connected as Player; the third
        // argument is a callback that does nothing here.
        client = OnlineClient.start(runDir, OnlineClient.december(6), s -> { });
    }

    /**
     * Looks up one UUID by posting to the server as Alex and returns the first entry of "players";
     * get(0) throws if the server returns no players.
     */
    private static JsonObject presence(String uuid) {
        return client.server.as("Alex", "POST", "/v1/cosmetics/players/lookup", "{\"uuids\": [\"" + uuid + "\"]}")
                .body().getAsJsonObject().getAsJsonArray("players").get(0).getAsJsonObject();
    }

    @Test
    void loginShowsTheProfileAndRefreshShowsWhoIsOnline() throws Exception {
        // The server knows the session's player under the game's UUID, online after the heartbeat.
        String uuid = client.host.mc.getUser().getProfileId().toString();
        // The client's own heartbeat at start already marks this UUID as online before the page is
        // opened.
        assertTrue(presence(uuid).get("online").getAsBoolean());
        client.openMenu("Online");
        // Only this client counts at first; after Alex's heartbeat and a Refresh the count reads
        // 2.
        client.waitFor("Connected as Player · 1 online");

        client.server.as("Alex", "POST", "/v1/me/heartbeat", "{}");
        client.click("Refresh");
        client.waitFor("Connected as Player · 2 online");
    }

    @Test
    void newsCardOpensTheArticleWhoseLinksAskFirst() throws Exception {
        client.openMenu("Online");
        client.click("News");
        client.click("The Winter Update is here");
        NewsScreen news = assertInstanceOf(NewsScreen.class, client.host.screen());
        client.waitFor("What is new");
        assertTrue(client.drawn("Doors you miss stay closed, so come back every day!"));

        client.host.key(81); // Down: the next post
        client.waitFor("Server owners can apply on our ");
        client.click("website");
        // A link inside the article opens a confirmation with the target URI instead of opening it
        // directly.
        ConfirmLinkScreen confirm = assertInstanceOf(ConfirmLinkScreen.class, client.host.screen());
        assertEquals(URI.create("https://www.client-site.example/partners"), confirm.uri);
        // The first Escape leaves the confirmation and returns to the same NewsScreen instance.
        client.host.key(41);
        assertEquals(news, client.host.screen());
        // A second Escape closes the reader and returns to the main panel.
        client.host.key(41);
        assertInstanceOf(ClickGUI.class, client.host.screen());
    }

    @Test
    void changelogAndPartnerTabs() throws Exception {
        client.openMenu("Online");
        client.click("Changelog");
        client.waitFor("Advent calendar with 24 doors");
        assertTrue(client.drawn("v1.0.0") && client.drawn("First release") && client.drawn("BETA"));

        client.click("Partners");
        client.waitFor("SkyForge Network");
        client.click("Join");
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, client.host.screen());
        assertEquals("play.skyforge.example", connect.serverData.ip);
        client.host.key(41);
        client.click("Website");
        assertEquals(URI.create("https://skyforge.example"), assertInstanceOf(ConfirmLinkScreen.class, client.host.screen()).uri);
        client.host.key(41);
        // PixelCraft's address has no valid port: no connect, a notice instead.
        client.click(client.texts().stream().filter(t -> t.text().equals("Join")).skip(1).findFirst().orElseThrow());
        assertInstanceOf(ClickGUI.class, client.host.screen());
        assertTrue(client.drawn("Invalid address"));
    }

    @Test
    void websiteLoginConfirmsTheCodeOnce() throws Exception {
        client.server.setRoles("Player", true, false);
        // The test confirms this code from the page and then checks from the server side that it
        // cannot be confirmed again.
        String code = client.server.createWebLoginCode("203.0.113.7");
        client.openMenu("Online");
        client.click(client.find("the website login pill", t -> t.text().startsWith("Website log")));
        client.host.type(code);
        // Enter submits the typed code.
        client.host.key(40);
        client.waitFor("Website login confirm"); // the notice, trimmed to its card
        // 409 from a second confirm shows that the page's confirmation went through and the code
        // is spent.
        assertEquals(409, client.server.as("Player", "POST", "/v1/me/web-logins/confirm", "{\"code\": \"" + code + "\"}").status());

        client.click(client.find("the website login pill", t -> t.text().startsWith("Website log")));
        client.host.type(code);
        // Submitting the same code through the Confirm button shows the server's refusal as a
        // notice.
        client.click("Confirm");
        client.waitFor("This code was already confirmed");
    }

    @Test
    void switchingOnlineServicesOffClearsEverythingAndOnReconnects() throws Exception {
        client.openMenu("Online");
        // Switched off while the page is open, the client logs out and clears its cached profile
        // and news, which the three checks below confirm.
        MelneTra.get().settings().onlineServices.set(false);
        client.waitFor("Online services are turned off (Settings)");
        assertFalse(client.backend.isLoggedIn());
        assertNull(client.backend.profile().get());
        assertNull(client.backend.news().get());
        client.click("Friends");
        assertTrue(client.drawn("Turn on Online Services under Settings to use friends."));
        client.host.key(41);

        MelneTra.get().settings().onlineServices.set(true);
        client.waitFor("Connected as Player");
    }

    @Test
    void maintenanceAndARequiredUpdateShowOnTheBanner() throws Exception {
        client.openMenu("Online");
        client.server.maintenance = "Database upgrade";
        client.click("Refresh");
        client.waitFor("Maintenance: Database upgrade");

        client.server.maintenance = null;
        client.server.minVersion = "9.0.0";
        client.click("Refresh");
        client.waitFor("Update required: MelneTra 9.0.0");
        client.find("Update required"); // the notification's title
        // The minimum version is cleared and refreshed so the update banner does not carry over
        // into later tests on the shared client.
        client.server.minVersion = null;
        client.click("Refresh");
    }

    @Test
    void anExpiredSessionLogsInAgain() throws Exception {
        client.openMenu("Online");
        client.waitFor("Connected as Player");
        client.server.expireSessions("Player");
        // The server now rejects the old token.
        client.click("Refresh"); // the profile reload gets 401: the token is dropped
        client.waitFor("Connected (not logged in)");
        // a new login is tried a minute after the last attempt; that minute is over
        Field lastAttempt = Backend.class.getDeclaredField("lastLoginAttempt");
        lastAttempt.setAccessible(true);
        // Zeroing the private field makes the one-minute wait count as elapsed; the test depends
        // on the field name lastLoginAttempt, so renaming it breaks this test.
        lastAttempt.setLong(client.backend, 0);
        client.waitFor("Connected as Player");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stoppingTheGameLogsOut() {
        String uuid = client.host.mc.getUser().getProfileId().toString();
        // Stopping the host logs the player out, so the server reports the UUID as offline.
        client.host.stop();
        assertFalse(presence(uuid).get("online").getAsBoolean());
    }
}
