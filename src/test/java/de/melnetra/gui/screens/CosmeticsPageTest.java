package de.melnetra.gui.screens;

import static de.melnetra.Frames.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.gui.ClickGUI;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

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
 * The cosmetics page against the stand-in backend, played with clicks through the main panel.
 * The cases run in order on one account: coins and owned items carry over from case to case.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CosmeticsPageTest {

    @TempDir
    static Path runDir;

    private static BackendServer server;
    private static Host host;
    private static Backend backend;
    private static Instant clock;

    @BeforeAll
    static void start() throws Exception {
        server = new BackendServer(null).start();
        // The server clock is pinned, so that expiries can be checked against this same instant.
        clock = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        server.setClock(clock);
        server.addUser("Player");
        server.grantCoins("Player", 1500, "giveaway", null);
        // Set before the host starts, so that the client connects to this server.
        System.setProperty("melnetra.backend", server.url());
        host = Host.start(runDir);
        MelneTra.get().settings().animationSpeed.set(0.0);
        backend = MelneTra.get().backend();
        host.join(0, 64, 0);
        // The page needs the login, the profile and the catalogue. Opening it earlier would draw
        // it without them.
        until(host, () -> backend.isLoggedIn() && backend.profile().get() != null && backend.catalog().get() != null);

        host.key(229);
        host.release(229);
        assertInstanceOf(ClickGUI.class, host.screen());
        click("Cosmetics");
        assertInstanceOf(CosmeticsPage.class, ((ClickGUI) host.screen()).getCurrentPage());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The last text drawn that starts with {@code prefix} (tiles are drawn after the detail pane), or null. */
    private static DrawnText drawn(String prefix) {
        DrawnText found = null;
        for (DrawnText t : host.render()) {
            // Later matches replace earlier ones, so the last match drawn wins.
            if (t.text().startsWith(prefix)) found = t;
        }
        return found;
    }

    private static void click(String text) {
        DrawnText t = drawn(text);
        assertNotNull(t, "\"" + text + "\" is not drawn");
        Frames.click(host, t, 1);
    }

    private static JsonObject me() {
        return server.as("Player", "GET", "/v1/me", null).body().getAsJsonObject();
    }

    private static JsonObject cosmetics() {
        return me().getAsJsonObject("cosmetics");
    }

    private static String expiry(String id) {
        for (JsonElement e : cosmetics().getAsJsonArray("owned")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject().get("expiresAt").getAsString();
        }
        return null;
    }

    /** The body rotation of the player the preview draws in a new frame. */
    private static float previewBodyRot() {
        // A new frame at 854×480. The preview player is the last entity drawn in it.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(854, 480);
        host.screen().extractRenderState(g, 0, 0, 0);
        return ((LivingEntityRenderState) g.entities.getLast()).bodyRot;
    }

    /** Asserts the cosmetic expires {@code days} days after the server's clock was set, give or take a minute. */
    private static void assertExpiresAfter(String id, int days) {
        // For example, clock + 30 days + 20 s leaves 20 s and passes. 1 s short of 30 days is
        // negative and fails.
        Duration left = Duration.between(clock, Instant.parse(expiry(id))).minusDays(days);
        assertTrue(!left.isNegative() && left.toMinutes() < 1, id + " expires " + expiry(id));
    }

    @Test
    @Order(1)
    void browseByCategoryAndTurnThePreview() {
        assertNotNull(drawn("Golden Crown"));
        assertNotNull(drawn("Sparks"));
        click("Hats");
        assertNotNull(drawn("Golden Crown"));
        assertNull(drawn("Sparks"));
        click("All");
        assertNotNull(drawn("Sparks"));

        // The live preview draws the local player; the wheel over it turns the model by 20 degrees.
        DrawnText hint = drawn("⟲ Drag to rotate");
        float before = previewBodyRot();
        host.scroll(hint.x() + 20, hint.y() - 60, 1);
        // One wheel step up turns the body rotation by -20 degrees.
        assertEquals(before - 20, previewBodyRot(), 0.01);
    }

    @Test
    @Order(2)
    void buyWithConfirmationThenRenew() throws InterruptedException {
        click("Golden Crown");
        click("Buy for 500");
        // The first click only arms the purchase.
        assertNotNull(drawn("Click to confirm"));
        // The first click only armed the purchase, so the coins are untouched.
        assertEquals(1500, me().get("coins").getAsInt());
        click("Click to confirm");
        until(host, () -> drawn("Bought Golden Crown") != null);
        // By the time this is drawn, slightly less than 30 full days are left, so it reads 29.
        until(host, () -> drawn("Expires in 29 days") != null);
        // 1500 - 500 = 1000.
        assertEquals(1000, me().get("coins").getAsInt());
        assertExpiresAfter("hat_crown", 30);

        click("Renew");
        assertNotNull(drawn("Confirm"));
        click("Confirm");
        until(host, () -> drawn("Renewed Golden Crown") != null);
        until(host, () -> drawn("Expires in 59 days") != null);
        // 1000 - 500 = 500.
        assertEquals(500, me().get("coins").getAsInt());
        // Renewing adds the days to the old expiry.
        assertExpiresAfter("hat_crown", 60);
    }

    @Test
    @Order(3)
    void equipNudgeTheGlassesAndTakeThemOff() throws InterruptedException {
        click("Shades");
        until(host, () -> drawn("Position: default") != null);
        assertEquals("glasses_shades", cosmetics().getAsJsonObject("equipped").getAsJsonObject("glasses").get("id").getAsString());

        // Two steps up: shown at once, saved once after a short pause.
        click("▲");
        click("▲");
        // Two steps read "+1 px" on the page, while the server stores -2.
        assertNotNull(drawn("Position: +1 px"));
        // The offset is saved after a pause, so the test waits for it.
        until(host, () -> cosmetics().getAsJsonObject("offsets").has("glasses"));
        assertEquals(-2, cosmetics().getAsJsonObject("offsets").get("glasses").getAsInt());
        click("Reset");
        assertNotNull(drawn("Position: default"));
        // Reset removes the entry instead of storing 0.
        until(host, () -> !cosmetics().getAsJsonObject("offsets").has("glasses"));

        click("Take off");
        until(host, () -> drawn("Equip") != null);
        assertFalse(cosmetics().getAsJsonObject("equipped").has("glasses"));
    }

    @Test
    @Order(4)
    void moneyAuraCurrencyAndColour() throws InterruptedException {
        click("Money Rain");
        click("Buy for 400");
        click("Click to confirm");
        // 500 - 400 = 100 left, which the next case relies on.
        until(host, () -> drawn("Expires in") != null);
        click("Equip");
        until(host, () -> drawn("€ Euro") != null);
        assertEquals("aura_money", cosmetics().getAsJsonObject("equipped").getAsJsonObject("aura").get("id").getAsString());

        click("€ Euro");
        // The default swatch wears the currency sign; the gold swatch is two places right of it,
        // 14 px apart on this panel.
        DrawnText defaultSwatch = drawn("€");
        // 1 px into the default swatch, plus two swatch widths of 14 px.
        host.click(defaultSwatch.x() + 1 + 2 * 14, defaultSwatch.y() + 2, 1);
        until(host, () -> cosmetics().getAsJsonObject("styles").has("aura"));
        JsonObject style = cosmetics().getAsJsonObject("styles").getAsJsonObject("aura");
        assertEquals("euro", style.get("currency").getAsString());
        assertEquals("#d4af37", style.get("color").getAsString());
    }

    @Test
    @Order(5)
    void theServerRefusesAPurchaseTheClientThoughtPossible() throws InterruptedException {
        assertEquals(100, me().get("coins").getAsInt());
        // Too few coins: the page does not even offer the purchase.
        click("Sparks");
        // 100 coins against a price of 120 leaves "Need 20 more".
        assertNotNull(drawn("Need 20 more"));
        click("Need 20 more");
        // The button only shows the shortfall. Clicking it starts no purchase.
        assertFalse(backend.isPurchasing());

        // Already owned (409): an admin gave the hat for ever while this page still offers it.
        server.grantCosmetic("Player", "hat_flag_germany", 0);
        click("Germany Flag");
        click("Buy for 100");
        click("Click to confirm");
        until(host, () -> drawn("You already own") != null);
        until(host, () -> drawn("Equip") != null);
        // The 409 takes no coins, and the page switches to "Equip".
        assertEquals(100, me().get("coins").getAsInt());

        // Too few coins (402): the balance went down on the server meanwhile.
        server.grantCoins("Player", -60, "admin", "correction");
        click("Austria Flag");
        click("Buy for 100");
        click("Click to confirm");
        until(host, () -> drawn("Not enough EyCoins") != null);
        until(host, () -> drawn("Need 60 more") != null);
        // 100 - 60 = 40. Against the 100-coin flag this shows "Need 60 more".
        assertEquals(40, me().get("coins").getAsInt());
        // The refused purchase leaves no owned entry.
        assertNull(expiry("hat_flag_austria"));
    }

    @Test
    @Order(6)
    void theBalancePillOpensTheWallet() {
        // The pill shows the balance, 40 after the case before.
        DrawnText pill = host.render().stream().filter(t -> t.text().equals("40")).findFirst().orElseThrow();
        host.click(pill.x() + 1, pill.y() + 1, 1);
        assertInstanceOf(WalletPage.class, ((ClickGUI) host.screen()).getCurrentPage());
    }
}
