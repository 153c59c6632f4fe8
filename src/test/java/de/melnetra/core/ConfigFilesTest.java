/*
 * Checks the mod's config files in a run folder prepared with two broken files before the host
 * starts. The first test expects each broken file to be kept as a .corrupt-<millis> sibling, with
 * defaults loaded and written back. The second expects saving to wait until edits stop for 1.5
 * seconds. flush() waits on the config I/O executor so that file checks see finished writes.
 */
package de.melnetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.modules.Module;
import de.melnetra.modules.movement.ToggleSprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The config files on disk: corrupt ones found at start are moved aside, changes are saved once edits pause. */
class ConfigFilesTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static Path dir;

    /** Before the start, client.json holds JSON that is no object and the default profile was cut off mid-write. */
    @BeforeAll
    static void start() throws Exception {
        // getParent turns config/melnetra/profiles into config/melnetra, the folder that holds
        // client.json.
        dir = Files.createDirectories(runDir.resolve("config/melnetra/profiles")).getParent();
        Files.writeString(dir.resolve("client.json"), "[\"PvP\"]");
        Files.writeString(dir.resolve("profiles/Default.json"), "{\"modules\": {\"fps_counter\": ");
        host = Host.start(runDir);
    }

    private static void flush() throws Exception {
        // Waits until an empty task has run on the config's I/O executor; the checks rely on
        // writes queued before it having finished by then.
        MelneTra.get().config().io().submit(() -> { }).get();
    }

    /** The one sibling of file named <name>.corrupt-<millis>. */
    private static Path corruptCopy(Path file) throws Exception {
        try (Stream<Path> files = Files.list(file.getParent())) {
            List<Path> copies = files.filter(f -> f.getFileName().toString()
                    .matches(file.getFileName() + "\\.corrupt-\\d+")).toList();
            // Exactly one copy is expected for each file; zero or two fail and list what was
            // found.
            assertEquals(1, copies.size(), copies.toString());
            return copies.get(0);
        }
    }

    @Test
    void corruptFilesAreMovedAsideAndTheDefaultsUsed() throws Exception {
        // The moved-aside copies keep the broken content as it was.
        assertEquals("[\"PvP\"]", Files.readString(corruptCopy(dir.resolve("client.json"))));
        assertEquals("{\"modules\": {\"fps_counter\": ", Files.readString(corruptCopy(dir.resolve("profiles/Default.json"))));
        assertEquals("Default", MelneTra.get().profiles().getActive());
        for (Module module : MelneTra.get().modules().getModules()) {
            // With the profile unreadable, each module must be at its own default state.
            assertEquals(module.isEnabledByDefault(), module.isEnabled(), module.getName());
        }
        flush();
        assertEquals("Default", MelneTra.get().config().readActiveProfileName());
        // After the flush, defaults have been written back in place of the broken files.
        assertTrue(ConfigManager.readJson(dir.resolve("profiles/Default.json")).has("modules"));
    }

    @Test
    void aChangeIsWrittenOnlyOnceEditsHavePausedForOneAndAHalfSeconds() throws Exception {
        Path profile = MelneTra.get().profiles().fileOf(MelneTra.get().profiles().getActive());
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        // Flushing first keeps an earlier pending save from recreating the file, so its existence
        // below can only come from these edits.
        flush();
        Files.delete(profile);

        sprint.setEnabled(true);
        host.tick();
        Thread.sleep(1000);
        // A second change a second later starts the wait again.
        MelneTra.get().settings().guiBlur.set(false);
        host.tick();
        Thread.sleep(1000);
        host.tick();
        flush();
        // The change at 0 s and the second at about 1 s restart the wait, so the tick at about 2 s
        // comes only 1 s after the last change and nothing is written.
        assertFalse(Files.exists(profile));

        Thread.sleep(600);
        // At about 2.6 s, 1.6 s have passed since the last change, past the 1.5 s pause, so this
        // tick triggers the save.
        host.tick();
        flush();
        JsonObject saved = ConfigManager.readJson(profile);
        assertTrue(saved.getAsJsonObject("modules").getAsJsonObject("toggle_sprint").get("enabled").getAsBoolean());
        assertFalse(saved.getAsJsonObject("settings").get("gui_blur").getAsBoolean());
        // Both values go back to their defaults so later tests do not see them.
        sprint.setEnabledSilently(false);
        MelneTra.get().settings().guiBlur.reset();
    }
}
