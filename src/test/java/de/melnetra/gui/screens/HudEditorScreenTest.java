/*
 * Tests the HUD editor through mouse and key input sent to the host, using the element
 * "session_time" as the target. Each case opens the editor, changes the element by dragging,
 * scrolling, key presses or the style panel, and checks the result through getX(SW), getY(SH),
 * scale and visibility. The element's coordinates depend on the window size, so positions are
 * always read with SW and SH. close in AfterEach closes the screen, turns the element's module
 * back on and resets the whole HUD, so no case inherits another's moves, scale or hidden state.
 */
package de.melnetra.gui.screens;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.find;
import static de.melnetra.Frames.isDrawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Module;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The HUD editor, driven by mouse and keys on the Session Time element (top right of the 854 x 480 window). */
class HudEditorScreenTest {

    /**
     * Button numbers passed to click and mouseDown: 1 is the left button and 3 the right.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 3;
    /**
     * Window size in GUI units, used to turn stored positions into pixel coordinates.
     */
    private static final int SW = 854;
    private static final int SH = 480;

    @TempDir
    static Path runDir;

    private static Host host;
    /**
     * Shared by every case and restored by close after each one.
     */
    private static HUDElement session;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0); // the menu key opens the panel in a world
        // Animation speed 0 makes each frame draw at its final place, so drags and clicks land
        // where the text was found.
        session = MelneTra.get().hud().get("session_time");
        // Animations off, so every frame is drawn where the clicks are tested.
        MelneTra.get().settings().animationSpeed.set(0.0);
    }

    @AfterEach
    void close() {
        host.mc.gui.setScreen(null);
        // One case turns the owner module off; it must be on again for the next case to see the
        // element.
        session.getOwner().setEnabled(true);
        // Undoes moves, scale, style changes and hiding from the last case.
        MelneTra.get().hud().resetAll();
    }

    /** Opens the editor from the main panel's sidebar; returns the panel. */
    private static ClickGUI openFromSidebar() {
        // Press and release of 229 opens the main panel.
        host.key(229);
        host.release(229);
        ClickGUI gui = (ClickGUI) host.screen();
        click(host, "HUD Editor", LEFT);
        assertInstanceOf(HudEditorScreen.class, host.screen());
        return gui;
    }

    /** Grabs the element by its label and drags it so its left edge would land on x (y 150). */
    private static void dragSessionTo(int x) {
        DrawnText label = find(host, "Session ");
        // Grabs one pixel inside the label, so the press lands on the element.
        int grabX = label.x() + 1;
        int grabY = label.y() + 1;
        host.mouseDown(grabX, grabY, LEFT);
        // The element moves by the mouse's offset from the grab point. With the left edge at 700
        // and grabX at 702, moving to x = 400 puts the mouse at 402, which shifts the element by
        // -300 and leaves its left edge at 400 before any snapping.
        host.moveMouse(x + grabX - session.getX(SW), 150 + grabY - session.getY(SH));
        host.mouseUp(LEFT);
    }

    @Test
    void dragSnapsToTheCentreUnlessShiftIsHeldOrSnapIsOff() {
        openFromSidebar();
        // The x that centres the element: with a width of 60, 854 / 2 - 30 = 397.
        int centred = SW / 2 - session.getScaledWidth() / 2;
        // Dropped 2 pixels off the centre, the element snaps back to it.
        dragSessionTo(centred + 2);
        assertEquals(centred, session.getX(SW));

        // While 225 is held, the drop is kept where it lands, 2 pixels off.
        host.key(225);
        dragSessionTo(centred + 2);
        host.release(225);
        assertEquals(centred + 2, session.getX(SW));

        // The button's label toggles. With snap off, a drop 3 pixels away stays there, and the
        // second click turns snap back on.
        click(host, "Snap: On", LEFT);
        dragSessionTo(centred + 3);
        assertEquals(centred + 3, session.getX(SW));
        click(host, "Snap: Off", LEFT);
        assertTrue(isDrawn(host, "Snap: On"));
    }

    @Test
    void scrollScalesAboutTheCentreArrowsNudgeAndDeleteHides() {
        openFromSidebar();
        DrawnText label = find(host, "Session ");
        double centre = session.getX(SW) + session.getScaledWidth() / 2.0;
        // One wheel step up raises the scale from 1.0 to 1.05, and the label then shows 105%.
        host.scroll(label.x() + 1, label.y() + 1, 1);
        assertEquals(1.05, session.scale.getDouble(), 1e-9);
        // The centre may move by up to a pixel through rounding.
        assertEquals(centre, session.getX(SW) + session.getScaledWidth() / 2.0, 1.0);
        assertTrue(isDrawn(host, "Session Time  105%"));

        int x = session.getX(SW);
        int y = session.getY(SH);
        // 80 moves the element left by 1. With 225 held it moves by 10, so after both presses x
        // has gone down by 1 + 10 = 11.
        host.key(80);
        assertEquals(x - 1, session.getX(SW));
        host.key(225);
        host.key(80);
        host.release(225);
        assertEquals(x - 11, session.getX(SW));
        // 81 moves it down by 1.
        host.key(81);
        assertEquals(y + 1, session.getY(SH));

        // 76 hides the selected element, and its label is no longer drawn.
        host.key(76);
        assertFalse(session.isVisible());
        assertFalse(isDrawn(host, "Session "));
    }

    @Test
    void stylePanelEditsResetsAndHidesAndTheListShowsItAgain() {
        openFromSidebar();
        // The starting background state, so the toggle and the reset can both be checked against
        // it.
        boolean background = session.background.isEnabled();
        // A right click on the element opens its style panel.
        click(host, "Session ", RIGHT);
        assertTrue(isDrawn(host, "Style"));
        click(host, "Background", LEFT);
        assertEquals(!background, session.background.isEnabled());
        // Moves the element first, so the reset has a position to restore.
        host.key(80);
        click(host, "Reset Element", LEFT);
        assertEquals(background, session.background.isEnabled());
        // The default x puts the left edge at 0.995 of the free width: with a width of 60,
        // round(0.995 * 794) = 790.
        assertEquals(Math.round(0.995 * (SW - session.getScaledWidth())), session.getX(SW));

        click(host, "Hide Element", LEFT);
        assertFalse(session.isVisible());
        assertFalse(isDrawn(host, "Hide Element"));

        // The switch at the right end of the element's row in the list shows it again and turns
        // its module back on.
        Module owner = session.getOwner();
        owner.setEnabled(false);
        DrawnText list = find(host, "HUD Elements");
        // Scrolls the list down so the Session Time row comes into view.
        host.scroll(list.x() + 10, list.y() + 40, -20);
        DrawnText row = find(host, "Session Time");
        // The switch sits about 115 pixels to the right of the row's label.
        host.click(row.x() + 115, row.y() + 1, LEFT);
        assertTrue(session.isVisible());
        assertTrue(owner.isEnabled());
    }

    @Test
    void moduleSettingsInTheStylePanelOpenTheModuleInThePanel() {
        ClickGUI gui = openFromSidebar();
        // The FPS element lies under the element list until the list is hidden.
        click(host, "Hide List", LEFT);
        click(host, "FPS ", RIGHT);
        // Switches the style panel to its "Elements" view, where "Module Settings" is offered.
        click(host, "Elements", LEFT);
        click(host, "Module Settings", LEFT);
        // The editor hands back to the same ClickGUI that opened it, now showing the FPS Counter
        // module with a back link.
        assertSame(gui, host.screen());
        assertTrue(isDrawn(host, "‹ Back"));
        assertTrue(isDrawn(host, "FPS Counter"));
    }

    @Test
    void openedFromAModuleResetAllAndDoneSavesAndReturns() throws Exception {
        host.key(229);
        host.release(229);
        ClickGUI gui = (ClickGUI) host.screen();
        click(host, "Modules", LEFT);
        // Filters the module list, so the module row can be clicked.
        host.type("session");
        // A right click on the module row opens its settings, which hold the button that opens the
        // HUD editor.
        click(host, "Session Statistics", RIGHT);
        click(host, "Open HUD Editor", LEFT);
        assertInstanceOf(HudEditorScreen.class, host.screen());

        int x = session.getX(SW);
        // A left click selects the element, so the key presses that follow move it.
        click(host, "Session ", LEFT);
        host.key(80);
        assertEquals(x - 1, session.getX(SW));
        // Reset All returns the element to its default x and shows "HUD reset".
        click(host, "Reset All", LEFT);
        assertEquals(x, session.getX(SW));
        assertTrue(isDrawn(host, "HUD reset"));

        // Two nudges after the reset, so the saved x differs from the default.
        host.key(80);
        host.key(80);
        // Done returns to the panel the editor came from and saves the layout.
        click(host, "Done", LEFT);
        assertSame(gui, host.screen());
        // Waits for an empty task submitted to the config's io executor after the save, so the
        // file has been written before it is read.
        MelneTra.get().config().io().submit(() -> { }).get();
        Path profile = MelneTra.get().profiles().fileOf(MelneTra.get().profiles().getActive());
        JsonObject saved = JsonParser.parseString(Files.readString(profile)).getAsJsonObject()
                .getAsJsonObject("hud").getAsJsonObject("session_time");
        // The x in the active profile's file matches the element's own JSON, and it is not the
        // default 0.995.
        assertEquals(session.toJson().get("x"), saved.get("x"));
        assertNotEquals(0.995, saved.get("x").getAsDouble());
    }
}
