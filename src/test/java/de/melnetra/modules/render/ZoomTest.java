/*
 * Checks the Zoom module through Zoom.modifyFov, which is called directly with a field of view of
 * 70. hold() presses or releases the key and then ticks once, so the key change takes effect
 * before the next call. With Smooth Zoom on, the factor eases in over time. With it off, the
 * factor jumps to its value at once, and scroll steps change it between 1 and 50. The Cinematic
 * Camera setting turns on the game's smooth camera only while the key is held.
 */
package de.melnetra.modules.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.settings.Setting;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Holding the zoom key (C, HID 6) divides the field of view GameRendererMixin passes to Zoom.modifyFov. */
class ZoomTest {

    private static final int ZOOM_KEY = 6;

    @TempDir
    static Path runDir;

    private static Host host;
    private static Zoom zoom;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
        zoom = MelneTra.get().modules().get(Zoom.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(String name) {
        return (Setting<T>) zoom.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void hold(boolean down) {
        if (down) host.key(ZOOM_KEY);
        else host.release(ZOOM_KEY);
        // The tick lets the client pick up the key change; without it modifyFov would still see
        // the old key state.
        host.tick();
    }

    @Test
    void holdingTheKeyEasesTheFactorAndTheWheelChangesItWithinOneToFifty() throws Exception {
        assertTrue(zoom.isEnabled());
        assertEquals(70f, Zoom.modifyFov(70f));

        hold(true);
        float first = Zoom.modifyFov(70f);
        // The first frame after the press lies strictly between no zoom (70) and the default
        // factor of 4 (17.5).
        assertTrue(first > 70f / 4 && first < 70f, "eases in: " + first);
        // The easing goes by time, so a short sleep makes the next value smaller.
        Thread.sleep(30);
        assertTrue(Zoom.modifyFov(70f) < first);

        setting("Smooth Zoom").set(false);
        assertEquals(70f / 4, Zoom.modifyFov(70f), 1e-4);
        host.scroll(0, 0, 1);
        // One wheel step takes the factor from 4 to 4.8.
        assertEquals(70f / 4.8f, Zoom.modifyFov(70f), 1e-4);
        for (int i = 0; i < 30; i++) host.scroll(0, 0, 1);
        // Thirty more steps would pass 50, so the factor stops there and the field of view becomes
        // 1.4.
        assertEquals(70f / 50, Zoom.modifyFov(70f), 1e-4);
        for (int i = 0; i < 40; i++) host.scroll(0, 0, -1);
        // Forty steps down reach the lower bound of 1, which leaves the field of view at 70.
        assertEquals(70f, Zoom.modifyFov(70f));

        hold(false);
        assertEquals(70f, Zoom.modifyFov(70f));
        // A new press starts from the configured factor again.
        hold(true);
        assertEquals(70f / 4, Zoom.modifyFov(70f), 1e-4);
        hold(false);
    }

    @Test
    void cinematicCameraIsOnOnlyWhileZooming() {
        setting("Cinematic Camera").set(true);
        hold(true);
        assertTrue(host.mc.options.smoothCamera);
        hold(false);
        assertFalse(host.mc.options.smoothCamera);
        setting("Cinematic Camera").set(false);
    }
}
