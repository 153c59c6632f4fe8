/*
 * Tests how Client Notifications lays out toasts and how Custom Sounds changes which sounds play.
 * A host joined to a world is shared by all tests. Animation speed is set to zero so toasts sit in
 * their final slots on the first render. Before each test the client ticks once and the recorded
 * sounds are cleared. Every sound check goes through played(), which ticks once more, reads the
 * recorded sounds and clears them again. Tests that change shared settings, modules or screens
 * restore them before they return.
 */
package de.melnetra.modules.misc;

import static de.melnetra.Frames.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.modules.Module;
import de.melnetra.modules.movement.ToggleSprint;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.Setting;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Client Notifications places and limits the toasts; Custom Sounds plays the chosen sounds. */
class ToastsAndSoundsTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static ClientNotifications toasts;
    private static CustomSounds sounds;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
        // Instant animations: toasts stand in their slots at once.
        MelneTra.get().settings().animationSpeed.set(0.0);
        toasts = MelneTra.get().modules().get(ClientNotifications.class);
        sounds = MelneTra.get().modules().get(CustomSounds.class);
    }

    @BeforeEach
    void quiet() {
        // One tick first, so sounds left over from the previous test reach the manager and are
        // cleared with the rest.
        host.tick();
        host.mc.soundManager.played.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(Module module, String name) {
        // Looks a setting up by its display name; the unchecked cast trusts the caller's type, and
        // a missing name throws.
        return (Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void push(String title) {
        MelneTra.get().notifications().push(title, "message", NotificationType.SUCCESS);
    }

    /** The sounds played since the last check, as "path pitch volume". */
    private static List<String> played() {
        // Ticks before reading, so sounds started by the preceding calls are recorded; then clears
        // the list so each call sees only new sounds.
        host.tick();
        // Each sound is expected to be a SimpleSoundInstance; any other type would throw a
        // ClassCastException.
        List<String> out = host.mc.soundManager.played.stream().map(s -> (SimpleSoundInstance) s)
                .map(s -> s.sound.location.getPath() + " " + s.pitch + " " + s.volume).toList();
        host.mc.soundManager.played.clear();
        return out;
    }

    @Test
    void toastsStackNewestFirstInTheChosenCornerUpToTheLimit() throws Exception {
        // With a limit of 2 and three toasts, the oldest, One, must not be drawn.
        setting(toasts, "Max Visible").set(2.0);
        push("One");
        push("Two");
        push("Three");
        List<DrawnText> frame = host.render();
        int width = host.mc.window.getGuiScaledWidth();
        int height = host.mc.window.getGuiScaledHeight();
        // Bottom right, 170 x 30 cards 6 px from the edges, 4 px apart; the title 29 px in, 6 px down.
        assertEquals(new DrawnText("Three", width - 176 + 29, height - 36 + 6, 0xFFEDEDF2), first(frame, "Three"));
        // The older toast stacks one card further up: 30 px height + 4 px gap = 34 px above the
        // newest.
        assertEquals(height - 36 - 34 + 6, first(frame, "Two").y());
        assertEquals(null, first(frame, "One"));

        setting(toasts, "Position").set("Top Left");
        frame = host.render();
        // In the top-left corner the cards start 6 px from each edge, and the stack grows
        // downwards by the same 34 px.
        assertEquals(new DrawnText("Three", 6 + 29, 6 + 6, 0xFFEDEDF2), first(frame, "Three"));
        assertEquals(6 + 34 + 6, first(frame, "Two").y());

        // A toast pushed while the module is disabled is not kept, so re-enabling does not show
        // it.
        toasts.setEnabledSilently(false);
        push("Four");
        toasts.setEnabledSilently(true);
        assertEquals(null, first(host.render(), "Four"));
    }

    @Test
    void customSoundsReplaceTheToggleSoundAndAddNotificationAndHitSounds() {
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        MelneTra.get().notifications().push("Warn", "message", NotificationType.WARNING);
        sprint.setEnabled(true);
        // Without Custom Sounds, the warning notification plays nothing; only the module toggle's
        // click, at pitch 1.4 and volume 0.3, is heard.
        assertEquals(List.of("ui.button.click 1.4 0.3"), played());

        sounds.setEnabledSilently(true);
        sprint.setEnabled(false);
        assertEquals(List.of("block.note_block.pling 0.9 0.6"), played());
        MelneTra.get().notifications().push("Warn", "message", NotificationType.WARNING);
        assertEquals(List.of("block.note_block.chime 1.2 0.6"), played());
        host.attack(new LivingEntity());
        host.attack(new Entity());
        // Only the LivingEntity hit plays the hit sound; attacking a plain Entity adds nothing.
        assertEquals(List.of("entity.experience_orb.pickup 1.0 0.6"), played());

        setting(sounds, "Hit Sound Type").set("Level Up");
        host.attack(new LivingEntity());
        assertEquals(List.of("entity.player.levelup 1.0 0.6"), played());
        // At volume 0, a hit plays no sound at all.
        setting(sounds, "Volume").set(0.0);
        host.attack(new LivingEntity());
        assertTrue(played().isEmpty());
        sounds.setEnabledSilently(false);
    }

    private static long drawnTimes(String text) {
        // Counts how often the text appears in one rendered frame, to catch a toast drawn twice.
        return host.render().stream().filter(t -> t.text().equals(text)).count();
    }

    @Test
    void anOpenMenuDrawsTheToastsOnTopInsteadOfTheHudLayer() {
        push("Over the menu");
        assertEquals(1, drawnTimes("Over the menu"));
        // Pressing and releasing key 229 opens the ClickGUI, as the next assertion shows.
        host.key(229);
        host.release(229);
        assertInstanceOf(ClickGUI.class, host.screen());
        // With the ClickGUI and then a chat screen open, the toast is still drawn once, not once
        // by the HUD and again on top.
        assertEquals(1, drawnTimes("Over the menu"));
        host.mc.gui.setScreen(new ChatScreen(""));
        assertEquals(1, drawnTimes("Over the menu"));
        host.mc.gui.setScreen(null);
    }

    @Test
    void menuClicksSoundUnlessSoundEffectsAreOff() {
        host.key(229);
        host.release(229);
        DrawnText about = first(host.render(), "About");
        // Clicks 1 px inside the About label's top-left corner.
        host.click(about.x() + 1, about.y() + 1, 1);
        assertEquals(List.of("ui.button.click 1.0 0.35"), played());

        MelneTra.get().settings().soundEffects.set(false);
        host.click(about.x() + 1, about.y() + 1, 1);
        assertTrue(played().isEmpty());
        MelneTra.get().settings().soundEffects.set(true);
        host.mc.gui.setScreen(null);
    }
}
