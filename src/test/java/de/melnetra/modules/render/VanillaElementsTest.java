/*
 * Checks that Custom Crosshair and Action & Boss Bar suppress or move the vanilla crosshair,
 * action bar and boss bars while enabled, and restore them when turned off. One client joins one
 * world for all cases, so the module state, the overlay message and the boss events are shared
 * between cases. Each case turns its module off again before it ends. Crosshair draws are counted
 * through a wrapped HUD element. Text positions come from Frames.first on the text a frame draws.
 */
package de.melnetra.modules.render;

import static de.melnetra.Frames.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Module;
import de.melnetra.settings.Setting;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Custom Crosshair and Action & Boss Bar take over the vanilla HUD elements they replace, and hand them back. */
class VanillaElementsTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static int vanillaCrosshairs;
    private static int width;
    private static int height;

    @BeforeAll
    static void start() throws Exception {
        // Stands for the game's crosshair (a sprite, no text); registered before the mod wraps it.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original -> (g, delta) -> vanillaCrosshairs++);
        host = Host.start(runDir);
        host.join(0, 64, 0);
        // Read once after joining; every setPosition and getX/getY call uses these same scaled
        // sizes.
        width = host.mc.window.getGuiScaledWidth();
        height = host.mc.window.getGuiScaledHeight();
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(Module module, String name) {
        // The unchecked cast is only as right as the caller's T, and a name that no setting has
        // throws from orElseThrow.
        return (Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    private static HUDElement element(Module module, String id) {
        return module.getHudElements().stream().filter(e -> e.getId().equals(id)).findFirst().orElseThrow();
    }

    /** Whether one frame drew the vanilla crosshair. */
    private static boolean vanillaCrosshairDrawn() {
        int before = vanillaCrosshairs;
        host.render();
        // The counter adds up across cases, so only a rise during this frame counts.
        return vanillaCrosshairs > before;
    }

    @Test
    void customCrosshairReplacesTheVanillaOneInFirstPersonOnly() {
        CustomCrosshair crosshair = MelneTra.get().modules().get(CustomCrosshair.class);
        assertTrue(vanillaCrosshairDrawn());

        crosshair.setEnabledSilently(true);
        assertFalse(vanillaCrosshairDrawn());
        host.mc.options.cameraType = CameraType.THIRD_PERSON_BACK;
        // In third person the vanilla crosshair comes back even with the module on.
        assertTrue(vanillaCrosshairDrawn());
        host.mc.options.cameraType = CameraType.FIRST_PERSON;

        crosshair.setEnabledSilently(false);
        assertTrue(vanillaCrosshairDrawn());
    }

    @Test
    void actionBarIsDrawnAtItsElementScaledOrHidden() {
        ActionBossBar module = MelneTra.get().modules().get(ActionBossBar.class);
        host.mc.gui.hud.overlayMessageString = Component.literal("Hello");
        host.mc.gui.hud.overlayMessageTime = 60;
        // Vanilla: centred, 72 px above the bottom.
        assertEquals(new DrawnText("Hello", width / 2 - 15, height - 72, 0xFFFFFFFF), first(host.render(), "Hello"));

        module.setEnabledSilently(true);
        HUDElement bar = element(module, "action_bar");
        bar.setPosition(100, 50, width, height);
        DrawnText moved = first(host.render(), "Hello");
        // At scale 1 the text sits 2 px inside the element's corner on both axes.
        assertEquals(bar.getX(width) + 2, moved.x());
        assertEquals(bar.getY(height) + 2, moved.y());

        bar.scale.set(2.0);
        moved = first(host.render(), "Hello");
        // At scale 2 the inset doubles to 4 px, so the padding scales with the element.
        assertEquals(bar.getX(width) + 4, moved.x());
        assertEquals(bar.getY(height) + 4, moved.y());

        setting(module, "Hide Action Bar").set(true);
        // first returns null when no frame text equals "Hello", so hiding drops the message
        // entirely.
        assertEquals(null, first(host.render(), "Hello"));
        setting(module, "Hide Action Bar").set(false);

        // Expired: nothing to move, nothing drawn.
        host.mc.gui.hud.overlayMessageTime = 0;
        // With the time at 0 the element reports no content, so there is nothing to place.
        assertFalse(element(module, "action_bar").hasContent());
        module.setEnabledSilently(false);
    }

    @Test
    void bossBarsMoveTogetherOrAreHidden() {
        ActionBossBar module = MelneTra.get().modules().get(ActionBossBar.class);
        host.mc.gui.hud.bossOverlay.events.put(UUID.randomUUID(), new LerpingBossEvent(Component.literal("Wither")));
        host.mc.gui.hud.bossOverlay.events.put(UUID.randomUUID(), new LerpingBossEvent(Component.literal("Dragon")));
        // Vanilla stacks the bars 19 px apart: the first title at y 3, the next at y 22.
        assertEquals(3, first(host.render(), "Wither").y());
        assertEquals(22, first(host.render(), "Dragon").y());

        module.setEnabledSilently(true);
        HUDElement bar = element(module, "boss_bar");
        // The element starts at x 0, so the bar's centre lies 91 px in, which is half of 182.
        bar.setPosition(0, 200, width, height);
        // The element's top-left corner takes the place of vanilla's (centred 182 px bar, 3 px from the top).
        assertEquals(new DrawnText("Wither", 91 - 18, bar.getY(height), 0xFFFFFFFF), first(host.render(), "Wither"));
        // Moving the element keeps the 19 px spacing between the two bars.
        assertEquals(bar.getY(height) + 19, first(host.render(), "Dragon").y());

        setting(module, "Hide Boss Bar").set(true);
        assertEquals(null, first(host.render(), "Wither"));
        module.setEnabledSilently(false);
        // The boss events stay in the shared overlay, so they are cleared here to keep them out of
        // later frames.
        host.mc.gui.hud.bossOverlay.events.clear();
    }
}
