/*
 * Drives the account switcher on the title screen from start to finish, with local sign-in and
 * backend servers in place of the online services. Before the host starts, accounts.json and the
 * secrets file are seeded with Alex and Bob. The tests click the host's rendered frames by their
 * drawn text. The tests share static state and run by @Order, so each relies on the session and
 * stored tokens the one before left: Bob after the second and third tests, Carol after the fourth,
 * Dave from the fifth on.
 */
package de.melnetra.account;

import static de.melnetra.Frames.isDrawn;
import static de.melnetra.Frames.notified;
import static de.melnetra.Frames.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.blaze3d.Blaze3D;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.backend.Models;
import de.melnetra.gui.RenderUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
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
import standin.auth.SignInServer;
import standin.backend.BackendServer;

/**
 * The account switcher on the custom title screen, against the sign-in and backend stand-ins: the
 * stored accounts, switching, refreshing, adding by device code or through the launcher, cancelling.
 * The tests run in order: each starts from the session the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountsTest {

    /**
     * This folder serves as both the game's run directory and the user home, so the launcher data
     * and the config land in it.
     */
    @TempDir
    static Path runDir;

    /**
     * The third argument marks whether the account owns the game; Frank, created with false, is
     * refused for that reason. UUIDs are random per run.
     */
    private static final SignInServer.Account ALEX = SignInServer.account("Alex", UUID.randomUUID().toString(), true);
    private static final SignInServer.Account BOB = SignInServer.account("Bob", UUID.randomUUID().toString(), true);

    private static SignInServer signIn;
    private static BackendServer backend;
    private static Host host;
    private static Path accountsJson;
    /**
     * Maps each account's uuid to its refresh token; token() reads it back to see rotation.
     */
    private static Path secrets;
    private static Path launcher;

    @BeforeAll
    static void start() throws Exception {
        // accounts.json lives under $XDG_DATA_HOME, or with that unset under user.home: the run folder
        String xdg = System.getenv("XDG_DATA_HOME");
        assertTrue(xdg == null || xdg.isBlank(), "XDG_DATA_HOME must be unset for this test");
        // Must be set before the host starts so the accounts.json path resolves inside the run
        // folder.
        System.setProperty("user.home", runDir.toString());
        accountsJson = runDir.resolve(".local/share/de.melnetra.launcher/accounts.json");
        secrets = runDir.resolve("config/melnetra/accounts-secrets.json");
        Files.createDirectories(accountsJson.getParent());
        Files.createDirectories(secrets.getParent());
        signIn = new SignInServer();
        backend = new BackendServer(null).start();
        // Alex is written as the active entry, Bob as the other, and both with a null xuid.
        Files.writeString(accountsJson, "{\"accounts\":[{\"uuid\":\"" + ALEX.uuid() + "\",\"name\":\"Alex\",\"xuid\":null},"
                + "{\"uuid\":\"" + BOB.uuid() + "\",\"name\":\"Bob\",\"xuid\":null}],\"active\":\"" + ALEX.uuid() + "\"}");
        // Each token is issued by the sign-in server for that account, so switching to the account
        // can exchange it for a session.
        Files.writeString(secrets, "{\"" + ALEX.uuid() + "\":\"" + signIn.refreshToken(ALEX) + "\",\""
                + BOB.uuid() + "\":\"" + signIn.refreshToken(BOB) + "\"}");
        // the launcher stand-in (path from the project folder, the tests' working directory), copied so
        // its state file sits beside it in the run folder
        launcher = runDir.resolve("launcher.sh");
        // Relative to the working directory, which is the project folder.
        Files.copy(Path.of("stubs/standin/auth/launcher.sh"), launcher);
        // The mod runs the copy as a program, so it needs the executable bit; the boolean result
        // is ignored.
        launcher.toFile().setExecutable(true);

        // The sign-in and backend addresses are set before Host.start, unlike melnetra.launcher,
        // which launcherState sets later.
        System.setProperty("melnetra.auth", signIn.base());
        System.setProperty("melnetra.backend", backend.url());
        host = Host.start(runDir);
        host.mc.offlineDeveloperMode = false;
        MelneTra.get().settings().animationSpeed.set(0.0);
        host.openTitleScreen();
    }

    @AfterAll
    static void stop() {
        signIn.close();
        backend.stop();
    }

    /**
     * Each call renders a fresh frame. When a text is drawn twice, as a name can be in the pill
     * and in the list, reduce keeps the last one drawn. An absent text fails the test with its
     * name.
     */
    private static DrawnText drawn(String text) {
        return host.render().stream().filter(t -> t.text().equals(text)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("not drawn: " + text));
    }

    private static void click(String text) {
        Frames.click(host, drawn(text), 1);
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Reads the file anew on each call, so it sees what the mod last wrote; it gives null when the
     * uuid has no entry.
     */
    private static String token(String uuid) throws Exception {
        return json(secrets).has(uuid) ? json(secrets).get(uuid).getAsString() : null;
    }

    /**
     * The script's state sits at "<launcher path>.state". Setting the property sends the next add
     * through the launcher; clearing it later makes the add use a device code.
     */
    private static void launcherState(String state) throws Exception {
        Files.writeString(Path.of(launcher + ".state"), state);
        System.setProperty("melnetra.launcher", launcher.toString());
    }

    @Test
    @Order(1)
    void listsTheStoredAccounts() throws Exception {
        // Clicking the current session's name opens the list.
        click("Player");
        until(host, () -> isDrawn(host, "Bob"));
        // below the pill: the session first (it has no stored entry), the stored accounts, the add row
        int pill = drawn("▴").y();
        // Texts are kept in drawing order, and any below the pill other than the four labels are
        // dropped, so the assertion checks which rows appear and in what order.
        List<String> rows = host.render().stream().filter(t -> t.y() > pill)
                .map(DrawnText::text).filter(List.of("Player", "Alex", "Bob", "+  Add account")::contains).toList();
        assertEquals(List.of("Player", "Alex", "Bob", "+  Add account"), rows);
    }

    @Test
    @Order(2)
    void switchesToAnotherAccount() throws Exception {
        // The token is taken before the click so the check below can prove it was replaced.
        String stored = token(BOB.uuid());
        click("Bob");
        until(host, () -> host.mc.getUser().getName().equals("Bob"));
        // The profile UUID has dashes while the stored uuid() is compared without them, so they
        // are removed first.
        assertEquals(BOB.uuid(), host.mc.getUser().getProfileId().toString().replace("-", ""));
        // A real user API service and a running friend list handler show the switch set up an
        // online session, not an offline one.
        assertNotSame(UserApiService.OFFLINE, host.mc.melnetra$getUserApiService());
        assertTrue(host.mc.melnetra$getRemoteFriendListUpdateHandler().running);
        // the rotated refresh token replaced the used one; Bob is the active account
        assertNotEquals(stored, token(BOB.uuid()));
        assertEquals(BOB.uuid(), json(accountsJson).get("active").getAsString());
        assertTrue(isDrawn(host, "Switched account: Bob"));
        // the backend signs in again, as Bob
        until(host, () -> {
            Models.Profile p = MelneTra.get().backend().profile().get();
            return p != null && p.username().equals("Bob");
        });
    }

    @Test
    @Order(3)
    void refreshesTheCurrentAccount() throws Exception {
        String stored = token(BOB.uuid());
        // Bob is already the session, so clicking him again refreshes it instead of switching, and
        // the token rotates a second time.
        click("Bob");
        until(host, () -> isDrawn(host, "Session refreshed: Bob"));
        assertNotEquals(stored, token(BOB.uuid()));
        assertEquals("Bob", host.mc.getUser().getName());
    }

    @Test
    @Order(4)
    void addsAnAccountByDeviceCode() throws Exception {
        SignInServer.Account carol = SignInServer.account("Carol", UUID.randomUUID().toString(), true);
        click("+  Add account");
        // The device code arrives asynchronously, so the frames are polled until it is set.
        until(host, () -> AccountManager.get().deviceCode() != null);
        String code = AccountManager.get().deviceCode().userCode();
        assertTrue(isDrawn(host, code));
        assertTrue(isDrawn(host, "Sign in at " + signIn.base().substring("http://".length()) + "/link"));
        assertEquals(code, host.mc.keyboardHandler.getClipboard());
        // The link page is the last URI the game opened.
        assertEquals(URI.create(signIn.base() + "/link"), Blaze3D.OPENED_URIS.getLast());

        // After approval, the mod's polling of this code signs Carol in and stores her token.
        signIn.approve(code, carol);
        until(host, () -> host.mc.getUser().getName().equals("Carol"));
        assertNotNull(token(carol.uuid()));
        assertEquals(carol.uuid(), json(accountsJson).get("active").getAsString());
        assertTrue(isDrawn(host, "Account added: Carol"));
    }

    @Test
    @Order(5)
    void addsAnAccountThroughTheLauncher() throws Exception {
        SignInServer.Account dave = SignInServer.account("Dave", UUID.randomUUID().toString(), true);
        // The state file gives the script the account to report and the two folders, both inside
        // the run folder, so what it writes lands where the mod reads.
        launcherState("UUID=" + dave.uuid() + "\nNAME=Dave\nTOKEN=" + signIn.refreshToken(dave)
                + "\nCONFIG_DIR='" + runDir.resolve("config") + "'\nLAUNCHER_DIR='" + accountsJson.getParent() + "'\n");
        click("+  Add account");
        until(host, () -> host.mc.getUser().getName().equals("Dave"));
        assertTrue(isDrawn(host, "Account added: Dave"));

        // a failing launcher: its MELNETRA-ERROR line is shown as a warning
        launcherState("ERROR='Window was closed'\n");
        click("+  Add account");
        // Both conditions are needed: busy clears when the attempt ends, and the message must
        // still be on screen then.
        until(host, () -> AccountManager.get().busy() == null && isDrawn(host, "Window was closed"));
        assertTrue(isDrawn(host, "!"));
        // A failed add leaves the current session untouched.
        assertEquals("Dave", host.mc.getUser().getName());
    }

    @Test
    @Order(6)
    void cancelsAnAdd() throws Exception {
        // through the launcher: its window is closed
        launcherState("WAIT=30\n");
        click("+  Add account");
        until(host, () -> AccountManager.get().cancellable());
        click("Cancel");
        // The click clears busy at once, while cancellable only turns false later, hence the poll
        // that follows.
        assertNull(AccountManager.get().busy());
        until(host, () -> !AccountManager.get().cancellable());

        // by device code: polling stops, so a later approval signs nobody in
        System.clearProperty("melnetra.launcher");
        click("+  Add account");
        until(host, () -> AccountManager.get().deviceCode() != null);
        String code = AccountManager.get().deviceCode().userCode();
        DrawnText line = drawn("Code copied · Cancel");
        // "Code copied · Cancel" is drawn as one text, so the click is placed one pixel past the
        // width of the prefix, on "Cancel", and 4 pixels down inside the line.
        host.click(line.x() + RenderUtil.width("Code copied · ") + 1, line.y() + 4, 1);
        assertNull(AccountManager.get().deviceCode());
        // The cancelled code is approved for Eve to show that nothing still polls it.
        signIn.approve(code, SignInServer.account("Eve", UUID.randomUUID().toString(), true));
        // adding again at once: the new attempt gets its own code and keeps its status
        click("+  Add account");
        until(host, () -> AccountManager.get().deviceCode() != null);
        // Ticking for 2.5 seconds, every 20 ms, gives a leftover poll of the old code time to sign
        // Eve in; the session must stay Dave.
        long end = System.currentTimeMillis() + 2_500;
        while (System.currentTimeMillis() < end) {
            host.tick();
            Thread.sleep(20);
        }
        assertEquals("Dave", host.mc.getUser().getName());
        assertNotEquals(code, AccountManager.get().deviceCode().userCode());
        // Ends the attempt so the next test starts with nothing in progress.
        AccountManager.get().cancelLogin();
        assertNull(AccountManager.get().busy());
    }

    @Test
    @Order(7)
    void keepsTheSessionWhenASignInDoesNotFit() throws Exception {
        // Alex's stored refresh token signs in as Bob
        JsonObject tokens = json(secrets);
        // Alex's entry now holds Bob's token, so signing in yields a profile that does not match
        // Alex.
        tokens.addProperty(ALEX.uuid(), signIn.refreshToken(BOB));
        Files.writeString(secrets, tokens.toString());
        click("Alex");
        until(host, () -> notified(host,
                "This Microsoft login belongs to another Minecraft account. Please add the account again."));

        // no stored refresh token
        tokens.remove(ALEX.uuid());
        // With the entry removed, there is no token to exchange at all.
        Files.writeString(secrets, tokens.toString());
        click("Alex");
        until(host, () -> notified(host, "The login of Alex has expired. Please add the account again."));

        // a Microsoft account without the game
        SignInServer.Account frank = SignInServer.account("Frank", UUID.randomUUID().toString(), false);
        // Frank is approved on the sign-in server side, without the test reading a code.
        signIn.approveAfter(frank, 1);
        click("+  Add account");
        until(host, () -> notified(host, "This Microsoft account does not own Minecraft: Java Edition."));
        // A refused account must leave no token behind, and Dave must remain the session.
        assertNull(token(frank.uuid()));
        assertEquals("Dave", host.mc.getUser().getName());
    }
}
