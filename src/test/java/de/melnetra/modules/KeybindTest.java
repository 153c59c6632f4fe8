/*
 * Binds G to Toggle Sprint once for the class, then presses and releases keys through the Host to
 * check that the binding toggles the module with a toast, is ignored while a screen is open, and
 * gives way to the menu key when a module is bound to it. Sprint's state carries over from test to
 * test, so checks compare against the state before the press.
 */
package de.melnetra.modules;

import static de.melnetra.Frames.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.modules.movement.ToggleSneak;
import de.melnetra.modules.movement.ToggleSprint;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A module's keybind toggles it while no screen is open, and a toast says so. */
class KeybindTest {

    private static final int KEY_G = 10;

    @TempDir
    static Path runDir;

    private static Host host;
    private static Module sprint;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
        sprint = MelneTra.get().modules().get(ToggleSprint.class);
        // Bound once in setup, so every test below sees sprint on this key.
        sprint.getKeybind().set(KEY_G);
    }

    /** The text of the next frame, once the toast has had time to slide in. */
    private static List<String> frameAfterAnimations() throws InterruptedException {
        Thread.sleep(200);
        return texts(host);
    }

    @Test
    void keybindTogglesTheModuleWithAToast() throws Exception {
        // One press and release is one toggle, and the state flips before any frame is drawn.
        host.key(KEY_G);
        host.release(KEY_G);
        assertTrue(sprint.isEnabled());
        List<String> frame = frameAfterAnimations();
        assertTrue(frame.contains("Toggle Sprint") && frame.contains("Module enabled"), frame.toString());

        host.key(KEY_G);
        host.release(KEY_G);
        assertFalse(sprint.isEnabled());
        assertTrue(frameAfterAnimations().contains("Module disabled"));
    }

    @Test
    void keybindDoesNothingWhileAScreenIsOpen() {
        // Compared with the state before the press, since the order of tests is not fixed.
        boolean before = sprint.isEnabled();
        // Key 229 opens a screen, as theMenuKeyWinsOverAModuleBoundToIt shows with ClickGUI, so
        // the G press that follows lands while it is open.
        host.key(229);
        host.release(229);
        host.key(KEY_G);
        host.release(KEY_G);
        assertEquals(before, sprint.isEnabled());
        host.key(41);
    }

    @Test
    void theMenuKeyWinsOverAModuleBoundToIt() {
        Module sneak = MelneTra.get().modules().get(ToggleSneak.class);
        sneak.getKeybind().set(229);
        host.key(229);
        host.release(229);
        // Both outcomes are checked: the menu screen opens, and sneak, bound to the same key,
        // stays off.
        assertInstanceOf(ClickGUI.class, host.screen());
        assertFalse(sneak.isEnabled());
        host.key(41);
        // Rebinding to -1 moves sneak off 229, so later presses of that key in this class do not
        // reach it.
        sneak.getKeybind().set(-1);
    }
}
