package de.melnetra.gui.vanilla;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.isDrawn;
import static de.melnetra.Frames.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.realmsclient.RealmsMainScreen;

import de.melnetra.MelneTra;
import de.melnetra.backend.Models;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.screens.NewsScreen;
import de.melnetra.gui.screens.SocialScreen;
import de.melnetra.update.UpdateChecker;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/** The custom title screen (Custom Main Menu on) and the partner rows of the multiplayer list, against the backend stand-in. */
class TitleScreenTest {

    @TempDir
    static Path runDir;

    private static BackendServer backend;
    private static Host host;
    private static Screen title;

    @BeforeAll
    static void start() throws Exception {
        // the account switcher reads the launcher's accounts.json under user.home
        System.setProperty("user.home", runDir.toString());
        // The empty jar named 9.9.9 lets the status pill report "Update 9.9.9 available".
        Path files = Files.createDirectories(runDir.resolve("files"));
        Files.createFile(files.resolve("melnetra-9.9.9.jar"));
        backend = new BackendServer(files).start();
        backend.addUser("Alex");
        // With Alex's heartbeat and this client, the pill shows 2 online.
        backend.as("Alex", "POST", "/v1/me/heartbeat", null);
        System.setProperty("melnetra.backend", backend.url());
        host = Host.start(runDir);
        MelneTra.get().settings().animationSpeed.set(0.0);
        title = host.openTitleScreen();
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    @Test
    void buttonsOpenTheirScreens() {
        assertInstanceOf(EyTitleScreen.class, title);
        host.mc.gui.setScreen(title);
        assertTrue(isDrawn(host, "MelneTra " + MelneTra.VERSION + " · Minecraft " + SharedConstants.getCurrentVersion().name()));
        // A LinkedHashMap clicks the buttons in the listed order, and the label is the failure
        // message.
        Map<String, Class<?>> buttons = new LinkedHashMap<>();
        buttons.put("Singleplayer", SelectWorldScreen.class);
        buttons.put("Multiplayer", JoinMultiplayerScreen.class);
        buttons.put("Realms", RealmsMainScreen.class);
        buttons.put("MelneTra", ClickGUI.class);
        buttons.put("Options", OptionsScreen.class);
        buttons.put("News", NewsScreen.class);
        buttons.put("Language", LanguageSelectScreen.class);
        buttons.put("Accessibility", AccessibilityOptionsScreen.class);
        buttons.put("Socials", SocialScreen.class);
        buttons.forEach((label, screen) -> {
            // Each click leaves the title screen, so it is set again before the next one.
            host.mc.gui.setScreen(title);
            click(host, label);
            assertInstanceOf(screen, host.screen(), label);
        });
        // the links of socials.json
        assertTrue(isDrawn(host, "Website") && isDrawn(host, "Discord"));

        // Esc closes the open account menu, not the title screen
        host.mc.gui.setScreen(title);
        // The player name opens the account menu.
        click(host, "Player");
        assertTrue(isDrawn(host, "+  Add account"));
        host.key(41);
        assertFalse(isDrawn(host, "+  Add account"));
        assertInstanceOf(EyTitleScreen.class, host.screen());

        click(host, "Quit Game");
        // Quit Game stops the game loop.
        assertFalse(host.mc.running);
    }

    /** A screen closed with no world joined gives way to a new title screen, the game's with Custom Main Menu off. */
    @Test
    void closingTheMainPanelWithoutAWorldBringsBackTheTitleScreen() {
        host.mc.gui.setScreen(title);
        click(host, "MelneTra");
        host.key(41);
        // Without a world, closing the panel leads to a new custom title screen.
        assertInstanceOf(EyTitleScreen.class, host.screen());

        click(host, "MelneTra");
        MelneTra.get().settings().customMainMenu.set(false);
        host.key(41);
        // The class is compared exactly, so a subclass of TitleScreen would fail here.
        assertEquals(TitleScreen.class, host.screen().getClass());
        MelneTra.get().settings().customMainMenu.set(true);
    }

    /** socials.json: the website card links to the client's site, Discord has no link yet. */
    @Test
    void socialLinksAskBeforeOpeningAndCloseBackToTheTitle() {
        host.mc.gui.setScreen(title);
        click(host, "Socials");
        Screen socials = host.screen();
        // Discord's "Coming soon" card has no link, so clicking it leaves the same screen open.
        click(host, "Coming soon");
        assertSame(socials, host.screen());
        click(host, "Open");
        ConfirmLinkScreen confirm = assertInstanceOf(ConfirmLinkScreen.class, host.screen());
        // The website card opens a confirmation for UpdateChecker.WEB_URL.
        assertEquals(URI.create(UpdateChecker.WEB_URL), confirm.uri);
        host.key(41);
        assertSame(socials, host.screen());
        // The close button returns to the same title screen instance.
        click(host, "Schliessen");
        assertSame(title, host.screen());
    }

    @Test
    void statusPillAndNewsCardShowTheBackend() throws Exception {
        host.mc.gui.setScreen(title);
        // Alex and this client online, the newer release listed by the download server
        until(host, () -> isDrawn(host, "2 online · Update 9.9.9 available"));
        Models.NewsItem latest = MelneTra.get().backend().news().get().getFirst();
        assertEquals("winter-update", latest.slug());
        List<String> card = host.render().stream().map(DrawnText::text)
                .dropWhile(t -> !t.equals("NEWS")).skip(1).limit(2).toList();
        // Each line may be cut to the card, so it only has to be a prefix longer than 15
        // characters.
        assertTrue(latest.title().startsWith(card.get(0)) && card.get(0).length() > 15, card.toString());
        assertTrue(latest.summary().startsWith(card.get(1)) && card.get(1).length() > 15, card.toString());

        click(host, "NEWS");
        assertInstanceOf(NewsScreen.class, host.screen());
        // the newest post's body ("Winter has arrived ...")
        until(host, () -> isDrawn(host, "arrived"));

        // the service in maintenance, asking for the new release
        backend.maintenance = "";
        backend.minVersion = "9.9.9";
        host.mc.gui.setScreen(title);
        // Forces a status reload, so the pill reflects the new maintenance and minimum version.
        MelneTra.get().backend().refreshStatus();
        until(host, () -> isDrawn(host, "Maintenance · Update 9.9.9 required"));
        backend.maintenance = null;
        backend.minVersion = null;

        // the backend unreachable: the pill says so and the card is gone
        backend.stop();
        host.mc.gui.setScreen(title);
        MelneTra.get().backend().reconnect();
        until(host, () -> isDrawn(host, "Offline"));
        assertFalse(isDrawn(host, "NEWS"));
        backend.start();
        MelneTra.get().backend().reconnect();
    }

    @Test
    void partnerRowsComeFromTheBackendAndJoinTheirServer() throws Exception {
        // Waits until the partner list has loaded before the multiplayer screen is built.
        until(host, () -> MelneTra.get().backend().partners().hasValue());
        host.mc.gui.setScreen(title);
        click(host, "Multiplayer");
        JoinMultiplayerScreen screen = (JoinMultiplayerScreen) host.screen();
        // built as ServerSelectionListMixin builds them (mixins are not applied here): of the backend's
        // partners, PixelCraft (port 99999) and Builders Guild (no address) are dropped
        List<ServerSelectionList.Entry> rows = ServerSections.createEntries(screen, ServerSections.currentPartners());
        assertEquals(List.of("skyforge"), slugs(rows));
        // featured ones first, otherwise in the backend's order; blank addresses dropped
        assertEquals(List.of("b", "a", "d"), slugs(ServerSections.createEntries(screen, List.of(
                partner("a", "a.example", false), partner("b", "b.example:25566", true),
                partner("c", " ", true), partner("d", "d.example", false)))));

        // a click on the row's icon joins its server
        PartnerServerEntry skyforge = (PartnerServerEntry) rows.getFirst();
        // A point 4 pixels into the row's content lands on its icon; button 1 is the button the
        // other clicks use.
        skyforge.mouseClicked(new MouseButtonEvent(skyforge.getContentX() + 4, skyforge.getContentY() + 4, 1), false);
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, host.screen());
        // The address has no port, so the connection uses 25565.
        assertEquals(new ServerAddress("play.skyforge.example", 25565), connect.address);
    }

    private static Models.Partner partner(String slug, String address, boolean featured) {
        // A partner that uses its slug as both slug and name, with null in the three middle
        // fields.
        return new Models.Partner(slug, slug, null, null, null, address, featured);
    }

    private static List<String> slugs(List<ServerSelectionList.Entry> rows) {
        // Casts every row to PartnerServerEntry; any other row type throws.
        return rows.stream().map(e -> ((PartnerServerEntry) e).partner().slug()).toList();
    }
}
