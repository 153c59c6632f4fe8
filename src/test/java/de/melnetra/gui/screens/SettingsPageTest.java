/*
 * Tests the Settings page of the main panel through one Host in a world, reopening the page before
 * each test and closing it after. Each test edits ClientSettings or game options through clicks
 * and then checks both the stored values and the drawn text: toasts, the reset notice, and the
 * performance preset's title with and without "(active)". BeforeEach sets animation speed to 0 so
 * clicks hit the drawn positions.
 */
package de.melnetra.gui.screens;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.modules.Module;
import de.melnetra.modules.render.DynamicLights;
import de.melnetra.modules.render.WaveyCapes;
import de.melnetra.settings.ClientSettings;
import de.melnetra.settings.Setting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Options;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The settings page of the main panel: edits with their toast, Reset Settings, the performance preset. */
class SettingsPageTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static ClientSettings settings;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0); // the menu key opens the panel in a world
        settings = MelneTra.get().settings();
    }

    @BeforeEach
    void open() {
        // Animations off, so every frame is drawn where the clicks are tested.
        settings.animationSpeed.set(0.0);
        // The menu key opens the panel again, because AfterEach closed it.
        host.key(229);
        host.release(229);
        click(host, "Settings");
    }

    @AfterEach
    void close() {
        host.mc.gui.setScreen(null);
    }

    @Test
    void anEditAppliesAtOnceWithAtMostOneToastPerMoment() {
        boolean blur = settings.guiBlur.isEnabled();
        click(host, "GUI Blur");
        assertEquals(!blur, settings.guiBlur.isEnabled());
        // Counts the toast titles drawn in the current frame.
        long toasts = changedToasts();
        assertTrue(toasts > 0);
        // A second change right after is applied but does not stack another toast.
        click(host, "GUI Blur");
        assertEquals(blur, settings.guiBlur.isEnabled());
        assertEquals(toasts, changedToasts());
    }

    private static long changedToasts() {
        return texts(host).stream().filter("Settings changed"::equals).count();
    }

    @Test
    void resetSettingsRestoresTheDefaults() {
        // Non-default values, so the reset has something to restore: 85 and 229 are the defaults
        // checked below.
        settings.backgroundOpacity.set(40.0);
        settings.menuKeybind.set(10);
        click(host, "Reset Settings");
        assertEquals(85.0, settings.backgroundOpacity.getDouble());
        assertEquals(229, settings.menuKeybind.getKey());
        // The reset also restored the default animation speed; it is set back to 0 before the next
        // frame is read.
        settings.animationSpeed.set(0.0);
        assertTrue(texts(host).contains("Settings reset"));
    }

    @Test
    void performancePresetAppliesAndRestoresWhatWasThereBefore() {
        Options options = host.mc.options;
        Module capes = MelneTra.get().modules().get(WaveyCapes.class);
        // Turned on silently before Apply, so Restore has to bring it back on.
        capes.setEnabledSilently(true);
        settings.guiBlur.set(true);
        // The backup that Apply writes and Restore removes.
        Path backup = MelneTra.get().config().getRoot().resolve("performance-backup.json");
        // The "Players" setting of DynamicLights, which Apply sets to "Only me" and Restore sets
        // back to "Everyone".
        Setting<?> lightsFrom = MelneTra.get().modules().get(DynamicLights.class).getSettings().stream()
                .filter(s -> s.getName().equals("Players")).findFirst().orElseThrow();
        assertTrue(texts(host).contains("Performance Mode"));

        click(host, "Apply");
        assertEquals(GraphicsPreset.FAST, options.graphicsPreset().get());
        assertFalse(options.enableVsync().get());
        assertEquals(260, options.framerateLimit().get());
        assertFalse(settings.guiBlur.isEnabled());
        assertFalse(capes.isEnabled());
        assertEquals("Only me", lightsFrom.get());
        assertTrue(Files.isRegularFile(backup));
        assertTrue(texts(host).containsAll(List.of("Performance Mode (active)", "Performance mode")));
        // Applying again keeps the first backup, not the lowered values.
        click(host, "Apply");

        // Even after two Apply clicks, Restore returns the values from before the first one:
        // FANCY, vsync on and a limit of 120.
        click(host, "Restore");
        assertEquals(GraphicsPreset.FANCY, options.graphicsPreset().get());
        assertTrue(options.enableVsync().get());
        assertEquals(120, options.framerateLimit().get());
        assertTrue(settings.guiBlur.isEnabled());
        assertTrue(capes.isEnabled());
        assertEquals("Everyone", lightsFrom.get());
        assertFalse(Files.exists(backup));
        assertTrue(texts(host).contains("Performance Mode"));
        // The toast's message, cut to the card width.
        assertTrue(texts(host).stream().anyMatch(t -> t.startsWith("Previous settings")));
    }
}
