/*
 * Drives the menu key and Escape through one host that has joined a world and is shared by both
 * tests; each test ends with the panel closed again.
 */
package de.melnetra.gui;

import static de.melnetra.Frames.isDrawn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The menu key (229, right Shift) opens the main panel; Escape (41) closes it and saves. */
class MenuKeyTest {

    @TempDir
    static Path runDir;

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
    }

    private static void flushSaves() throws Exception {
        // The empty task runs after the writes queued before it, so get returns once they are
        // done.
        MelneTra.get().config().io().submit(() -> { }).get();
    }

    @Test
    void menuKeyOpensThePanelAndEscapeClosesItAndSaves() throws Exception {
        Path profile = MelneTra.get().profiles().fileOf(MelneTra.get().profiles().getActive());
        flushSaves();
        // Queued saves are flushed first so none can recreate the file, leaving the later check to
        // pass only if closing the panel wrote it.
        Files.deleteIfExists(profile);

        host.key(229);
        host.release(229);
        assertInstanceOf(ClickGUI.class, host.screen());
        assertTrue(isDrawn(host, "Modules"));

        host.key(41);
        assertNull(host.screen());
        assertFalse(isDrawn(host, "Modules"));
        flushSaves();
        assertTrue(Files.isRegularFile(profile));
    }

    @Test
    void menuKeyPressedAgainClosesThePanel() {
        host.key(229);
        // the press that opened the panel does not close it, however long the key is held
        host.key(229);
        assertInstanceOf(ClickGUI.class, host.screen());
        host.release(229);
        // Only a fresh press after the release toggles the panel shut.
        host.key(229);
        host.release(229);
        assertNull(host.screen());
    }
}
