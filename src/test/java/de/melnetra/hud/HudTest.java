package de.melnetra.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.modules.render.FPSCounter;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** In a world the HUD draws the enabled elements: watermark with the version, FPS, coordinates. */
class HudTest {

    @TempDir
    static Path runDir;

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
    }

    /** The value drawn right after the label (the text starting where the label's ends). */
    private static String valueAfter(List<DrawnText> frame, String label) {
        for (DrawnText t : frame) {
            if (t.text().equals(label)) {
                int x = t.x() + host.mc.font.width(label);
                return frame.stream().filter(v -> v.y() == t.y() && v.x() == x).findFirst().orElseThrow().text();
            }
        }
        throw new AssertionError(label + " not drawn in " + frame);
    }

    @Test
    void drawsTheEnabledElementsInAWorld() {
        host.join(12.7, 64, -3.2);
        host.mc.fps = 144;
        List<DrawnText> frame = host.render();
        assertTrue(frame.stream().anyMatch(t -> t.text().contains(MelneTra.VERSION)), frame.toString());
        assertEquals("144", valueAfter(frame, "FPS "));
        assertEquals("12", valueAfter(frame, "X "));
        assertEquals("64", valueAfter(frame, "Y "));
        assertEquals("-4", valueAfter(frame, "Z "));

        host.move(-100.5, 70, 8);
        frame = host.render();
        assertEquals("-101", valueAfter(frame, "X "));
        assertEquals("70", valueAfter(frame, "Y "));

        MelneTra.get().modules().get(FPSCounter.class).setEnabledSilently(false);
        assertFalse(host.render().stream().anyMatch(t -> t.text().equals("FPS ")));
    }
}
