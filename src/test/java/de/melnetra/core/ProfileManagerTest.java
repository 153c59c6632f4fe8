/*
 * Boots one client on a temporary config directory and drives its profile manager through a whole
 * lifecycle: the default profile at start, then create, load, rename, export, import and delete.
 * Both tests share that static client, so the lifecycle test records the active name first and
 * checks against it rather than a fixed name. The active-profile name reaches disk on the config
 * IO thread, so each check of it is preceded by flush.
 */
package de.melnetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.modules.Module;
import de.melnetra.settings.BooleanSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileManagerTest {

    @TempDir
    static Path configDir;

    private static MelneTra client;

    @BeforeAll
    static void startClient() {
        // Set before the client is built and initialized, so a startup read of this property sees
        // the temporary directory.
        System.setProperty("fabric.configDir", configDir.toString());
        client = new MelneTra();
        client.onInitializeClient();
    }

    /** Waits until the config IO thread has written everything queued so far. */
    private static void flush() throws Exception {
        // Works because the empty task runs after everything queued before it; get blocks until
        // then and rethrows a failure.
        client.config().io().submit(() -> { }).get();
    }

    private static boolean blurIn(Path file) {
        JsonObject json = ConfigManager.readJson(file);
        return json.getAsJsonObject("settings").get("gui_blur").getAsBoolean();
    }

    @Test
    void initAppliesTheDefaultProfile() throws Exception {
        for (Module module : client.modules().getModules()) {
            assertEquals(module.isEnabledByDefault(), module.isEnabled(), module.getName());
        }
        flush();
        assertTrue(Files.isRegularFile(client.profiles().fileOf("Default")));
    }

    @Test
    void profileLifecycle() throws Exception {
        ProfileManager profiles = client.profiles();
        ConfigManager config = client.config();
        BooleanSetting blur = client.settings().guiBlur;
        String first = profiles.getActive();

        blur.set(false);
        // The name is cleaned: dropping the slash and exclamation mark, collapsing the spaces and
        // trimming turns "  PvP / 1! " into "PvP 1". The new profile stores the current settings,
        // hence blur off in its file.
        profiles.create("  PvP / 1! ");
        assertTrue(profiles.getProfiles().contains("PvP 1"));
        assertFalse(blurIn(profiles.fileOf("PvP 1")));

        // Loading saves the profile left behind, then applies the loaded one.
        blur.set(true);
        profiles.load("PvP 1");
        assertEquals("PvP 1", profiles.getActive());
        assertFalse(blur.isEnabled());
        // The profile left behind keeps blur on, the value set just before the load.
        assertTrue(blurIn(profiles.fileOf(first)));

        profiles.rename("PvP 1", "Ranked");
        assertEquals("Ranked", profiles.getActive());
        assertFalse(Files.exists(profiles.fileOf("PvP 1")));
        flush();
        assertEquals("Ranked", config.readActiveProfileName());

        profiles.export("Ranked");
        Path exported = config.getExportsDir().resolve("Ranked.json");
        assertFalse(blurIn(exported));

        Path dropped = Files.copy(exported, config.getImportsDir().resolve("Ranked.json"));
        profiles.refresh();
        assertEquals(List.of(dropped), profiles.getImportFiles());
        profiles.importFile(dropped);
        // Importing under a name already taken appends a number, giving "Ranked 2".
        assertTrue(profiles.getProfiles().contains("Ranked 2"));

        // Deleting the active profile switches to the first remaining one and applies it.
        profiles.delete("Ranked");
        assertEquals(List.of(first, "Ranked 2"), profiles.getProfiles());
        assertEquals(first, profiles.getActive());
        // On again because the first profile was saved with blur on before the switch away from
        // it.
        assertTrue(blur.isEnabled());
        flush();
        assertEquals(first, config.readActiveProfileName());
    }
}
