package de.melnetra.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.modules.misc.ClientNotifications;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/**
 * The update check polls the download listing (a BackendServer's jar folder) from the client's ticks;
 * the backend status announces an update too. The client and its one UpdateChecker live for the whole
 * class, so the cases run in order, and the checker's schedule (System time) is moved on by hand.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateNotificationTest {

    /**
     * Group 1 is the version a card names; matches() requires the whole text to fit, so other
     * texts are never counted.
     */
    private static final Pattern ANNOUNCED = Pattern.compile("MelneTra (\\S+) is out.*");

    @TempDir
    static Path runDir;

    private static Host host;
    private static Path downloads;
    private static Path releases;
    private static BackendServer download;
    private static Field nextCheck;

    @BeforeAll
    static void start() throws Exception {
        downloads = Files.createDirectories(runDir.resolve("downloads"));
        releases = Files.createDirectories(runDir.resolve("releases"));
        // The listing starts with an older version and the client's own, so a poll finds nothing
        // newer until a case adds a jar.
        Files.createFile(downloads.resolve("melnetra-0.0.1.jar"));
        Files.createFile(downloads.resolve("melnetra-" + MelneTra.VERSION + ".jar"));
        // Only the backend's folder holds newer(1), so its notification can come only from the
        // backend status.
        Files.createFile(releases.resolve("melnetra-" + newer(1) + ".jar"));
        // the download server is down when the client starts
        download = new BackendServer(downloads).start();
        // Its URL is read after it stops, so the client's first poll finds nothing there; the
        // second case starts it again.
        download.stop();
        // Both URLs are set before Host.start, ahead of the client's first poll.
        System.setProperty("melnetra.download", download.url());
        System.setProperty("melnetra.backend", new BackendServer(releases).start().url());
        host = Host.start(runDir);
        MelneTra.get().modules().get(ClientNotifications.class).duration.set(10.0);
        host.join(0, 64, 0);
        // nextCheck is compared with System.currentTimeMillis, so it holds the due time in epoch
        // milliseconds.
        nextCheck = UpdateChecker.class.getDeclaredField("nextCheck");
        nextCheck.setAccessible(true);
    }

    /** A version k major versions above the client's. */
    private static String newer(int k) {
        // Only the part before the first dot is parsed: for a VERSION of 3.2.1 and k = 2 this
        // gives 5.0.0.
        return (Integer.parseInt(MelneTra.VERSION.split("\\.")[0]) + k) + ".0.0";
    }

    /** The versions the drawn update notifications name, one per card. */
    private static List<String> announced() {
        List<String> versions = new ArrayList<>();
        for (DrawnText t : host.render()) {
            Matcher m = ANNOUNCED.matcher(t.text());
            if (m.matches()) versions.add(m.group(1));
        }
        return versions;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        Frames.until(host, 20_000, 5, condition);
    }

    private static double minutesToNextPoll() throws IllegalAccessException {
        // A poll due 90,000 ms from now gives 1.5; an overdue poll gives a negative value.
        return (nextCheck.getLong(MelneTra.get().updates()) - System.currentTimeMillis()) / 60_000.0;
    }

    /** Lets the checker's clock run on by this many minutes. */
    private static void pass(double minutes) throws IllegalAccessException {
        UpdateChecker checker = MelneTra.get().updates();
        // Moving the due time earlier acts like the clock moving on: pass(4) subtracts 240,000 ms.
        nextCheck.setLong(checker, nextCheck.getLong(checker) - (long) (minutes * 60_000));
    }

    /** The next poll is due: tick until it has been answered (a success schedules the next in 30 min). */
    private static void pollAgain() throws Exception {
        // This makes a poll that was due in 30 minutes due now.
        pass(30);
        await(() -> {
            try {
                // Only a successful poll schedules the next one beyond 29 minutes; a failed poll
                // (5 minutes) never does.
                return minutesToNextPoll() > 29;
            } catch (IllegalAccessException e) {
                // BooleanSupplier cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(1)
    void backendStatusAnnouncesItsRelease() throws Exception {
        await(() -> announced().contains(newer(1)));
        assertEquals("Update available", host.render().stream()
                .filter(t -> t.text().startsWith("Update")).findFirst().orElseThrow().text());
    }

    @Test
    @Order(2)
    void failedPollIsRetriedFiveMinutesLater() throws Exception {
        // the first tick polled the download server, which was down
        for (int i = 0; i < 20; i++) host.tick();
        // The lower bound leaves room for the time the 20 ticks took.
        assertTrue(minutesToNextPoll() > 4 && minutesToNextPoll() <= 5, "next poll in " + minutesToNextPoll());
        download.start();
        pass(4);
        host.tick();
        // A poll here would have scheduled the next one about 5 or 30 minutes ahead.
        assertTrue(minutesToNextPoll() < 1.1, "polled again before the 5 minutes were up");
        pass(1);
        // The listing's highest version is now the client's own.
        await(() -> MelneTra.VERSION.equals(MelneTra.get().updates().latestVersion()));
    }

    @Test
    @Order(3)
    void noNewerListedVersionGivesNoNotification() throws Exception {
        pollAgain();
        assertEquals(MelneTra.VERSION, MelneTra.get().updates().latestVersion());
        assertFalse(MelneTra.get().updates().updateAvailable());
        assertFalse(announced().contains(MelneTra.VERSION));
        assertFalse(announced().contains("0.0.1"));
    }

    @Test
    @Order(4)
    void newerListedVersionNotifiesOnce() throws Exception {
        Files.createFile(downloads.resolve("melnetra-" + newer(2) + ".jar"));
        pollAgain();
        // The first poll after the jar is added announces it once; the second poll must not add a
        // second card.
        assertEquals(1, Collections.frequency(announced(), newer(2)));
        pollAgain();
        assertEquals(newer(2), MelneTra.get().updates().latestVersion());
        assertEquals(1, Collections.frequency(announced(), newer(2)));
    }
}
