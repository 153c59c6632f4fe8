/*
 * Checks that turning ScoreboardModule on keeps the game's own sidebar from drawing, and that
 * turning it off brings the sidebar back. A counting element is put in the scoreboard slot before
 * Host.start, so the mod wraps it as the original, and each host.render() frame either raises
 * vanillaDraws or leaves it alone.
 */
package de.melnetra.modules.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.melnetra.MelneTra;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ScoreboardModuleTest {

    @TempDir
    static Path runDir;

    private static Host host;
    /** Draws of the game's own sidebar. */
    private static int vanillaDraws;

    @BeforeAll
    static void startClient() throws Exception {
        // Stands for the game's sidebar element; registered before the mod starts, so the mod wraps it.
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, original -> (graphics, delta) -> vanillaDraws++);
        host = Host.start(runDir);
        // The client must be in a world before any HUD frame is rendered.
        host.join(0, 64, 0);
    }

    @Test
    void vanillaSidebarIsSkippedWhileTheModuleReplacesIt() {
        ScoreboardModule module = MelneTra.get().modules().get(ScoreboardModule.class);

        module.setEnabled(true);
        host.render();
        assertEquals(0, vanillaDraws);

        module.setEnabled(false);
        host.render();
        // The count is never reset, so 1 holds only because the enabled frame added nothing and
        // this frame added exactly one draw.
        assertEquals(1, vanillaDraws);
    }
}
