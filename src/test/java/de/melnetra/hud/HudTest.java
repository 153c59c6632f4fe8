/*
 * Joins a world through the shared Host, renders frames and checks the drawn text: the version
 * watermark, the FPS and coordinate values, the rules that keep the overlay off, and that an
 * element throwing while drawing is hidden without moving the elements after it. All tests share
 * one Host started once for the class, so module, setting and element changes made by one test
 * stay for the next.
 */
package de.melnetra.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.screens.HudEditorScreen;
import de.melnetra.modules.render.FPSCounter;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** In a world the HUD draws the enabled elements: watermark with the version, FPS, coordinates. */
class HudTest {

    /**
     * Static, so JUnit creates this directory once for the whole class and the Host runs in it.
     */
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
                // The value must start at the label's x plus the label's width in the current
                // font, on the same y; for example a label at x 4 that is 12 px wide puts its
                // value at x 16.
                int x = t.x() + host.mc.font.width(label);
                return frame.stream().filter(v -> v.y() == t.y() && v.x() == x).findFirst().orElseThrow().text();
            }
        }
        // A missing label fails with the whole frame in the message; a label with no value at its
        // right end fails through orElseThrow instead.
        throw new AssertionError(label + " not drawn in " + frame);
    }

    @Test
    void drawsTheEnabledElementsInAWorld() {
        // Coordinates are floored rather than rounded or truncated: 12.7 gives 12, -3.2 gives -4,
        // and later -100.5 gives -101.
        host.join(12.7, 64, -3.2);
        host.mc.fps = 144;
        List<DrawnText> frame = host.render();
        // The version only has to appear somewhere inside a drawn text, so other text around it on
        // the same line is allowed.
        assertTrue(frame.stream().anyMatch(t -> t.text().contains(MelneTra.VERSION)), frame.toString());
        assertEquals("144", valueAfter(frame, "FPS "));
        assertEquals("12", valueAfter(frame, "X "));
        assertEquals("64", valueAfter(frame, "Y "));
        assertEquals("-4", valueAfter(frame, "Z "));

        host.move(-100.5, 70, 8);
        frame = host.render();
        assertEquals("-101", valueAfter(frame, "X "));
        assertEquals("70", valueAfter(frame, "Y "));

        // The FPS label is gone from the very next frame, with no tick in between.
        MelneTra.get().modules().get(FPSCounter.class).setEnabledSilently(false);
        assertFalse(host.render().stream().anyMatch(t -> t.text().equals("FPS ")));
    }

    private static long fpsLabels() {
        return host.render().stream().filter(t -> t.text().equals("FPS ")).count();
    }

    @Test
    void nothingIsDrawnWhileTheHudIsOffHiddenWithF1OrInTheEditor() {
        host.join(0, 64, 0);
        MelneTra.get().modules().get(FPSCounter.class).setEnabledSilently(true);
        // Exactly one label shows that the overlay draws the FPS element once per frame.
        assertEquals(1, fpsLabels());
        MelneTra.get().settings().hudVisibility.set(false);
        // hudVisibility off hides the whole overlay although the module stays enabled; it is
        // switched back on before the F1 check so that only F1 hides it there.
        assertEquals(0, fpsLabels());
        MelneTra.get().settings().hudVisibility.set(true);
        host.key(58); // F1
        assertEquals(0, fpsLabels());
        host.key(58);
        // The editor draws its own preview of the element, the overlay stays out.
        host.mc.gui.setScreen(new HudEditorScreen(null));
        // A count of 1 rather than 2 shows that the overlay adds nothing while the editor is open;
        // closing the screen afterwards leaves the shared Host with no screen.
        assertEquals(1, fpsLabels());
        host.mc.gui.setScreen(null);
    }

    /** An element that fails while drawing. */
    private static final class Failing extends HUDElement {
        Failing() {
            // Placed at 0.5, 0.5 with a fixed 20 by 10 size, so it has a box of its own while
            // every draw throws.
            super("failing", "Failing", 0.5, 0.5);
        }

        @Override public int getWidth() { return 20; }
        @Override public int getHeight() { return 10; }
        @Override protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
            throw new IllegalStateException("broken");
        }
    }

    @Test
    void aFailingElementIsHiddenAndTheOnesAfterItAreStillDrawnInPlace() {
        host.join(0, 64, 0);
        // failing is registered before after, so after is drawn later in the same pass in which
        // the exception is thrown.
        HUDElement failing = new Failing();
        HUDElement after = new HUDElement("after", "After", 0, 0) {
            @Override public int getWidth() { return 30; }
            @Override public int getHeight() { return 10; }
            @Override protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                text(g, "after", 0, 0, 0xFFFFFFFF);
            }
        };
        MelneTra.get().hud().register(failing);
        MelneTra.get().hud().register(after);
        List<DrawnText> frame = host.render();
        // The render pass turns the failing element's visibility off.
        assertFalse(failing.isVisible());
        DrawnText drawn = frame.stream().filter(t -> t.text().equals("after")).findFirst().orElseThrow();
        // Text drawn at offset 0, 0 must land exactly on after's own screen position, so the
        // failing element left no offset behind.
        assertEquals(after.getX(host.mc.window.getGuiScaledWidth()), drawn.x());
        assertEquals(after.getY(host.mc.window.getGuiScaledHeight()), drawn.y());
    }
}
