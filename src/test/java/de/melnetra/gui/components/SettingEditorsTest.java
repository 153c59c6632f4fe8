package de.melnetra.gui.components;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.modules.Module;
import de.melnetra.modules.misc.ChatFilter;
import de.melnetra.modules.render.CustomCrosshair;
import de.melnetra.settings.NumberSetting;
import de.melnetra.settings.Setting;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The setting editors in a module's detail view of the main panel, driven by mouse and keys. */
class SettingEditorsTest {

    private static final int LEFT = 1;
    private static final int RIGHT = 3;
    /**
     * The key code that the editor shows as "G".
     */
    private static final int KEY_G = 10;

    @TempDir
    static Path runDir;

    private static Host host;
    private static Module crosshair;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0); // the menu key opens the panel in a world
        crosshair = MelneTra.get().modules().get(CustomCrosshair.class);
        // Animations off, so every frame is drawn where the clicks are tested.
        MelneTra.get().settings().animationSpeed.set(0.0);
    }

    @AfterEach
    void close() {
        // Closes the panel, so that the menu key in openDetail() opens it again.
        host.mc.gui.setScreen(null);
    }

    /** Opens the main panel's module grid, searches the module and opens its detail view. */
    private static void openDetail(String search, String module) {
        host.key(229);
        host.release(229);
        click(host, "Modules", LEFT);
        // With nothing focused, typing goes into the grid's search field, leaving only matching
        // cards.
        host.type(search);
        // A right click on a card opens its detail view.
        click(host, module, RIGHT);
        assertNotNull(find(host, "‹ Back"));
    }

    private static Setting<?> setting(Module module, String name) {
        // Throws when no setting has this name, so a renamed setting fails here.
        return module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void switchAndModeCycler() {
        openDetail("crosshair", "Custom Crosshair");
        Setting<?> highlight = setting(crosshair, "Highlight Entities");
        Object before = highlight.get();
        click(host, "Highlight Entities", LEFT);
        // Clicking the name of a switch row toggles the value.
        assertEquals(!(Boolean) before, highlight.get());

        Setting<?> style = setting(crosshair, "Style");
        assertEquals("Cross", style.get());
        click(host, "›", LEFT);
        // The left click on "›" steps forward: Cross is followed by Dot.
        assertEquals("Dot", style.get());
        click(host, "‹", LEFT);
        assertEquals("Cross", style.get());
        // The right button always steps back.
        click(host, "›", RIGHT);
        // Stepping back from Cross wraps to the last mode, Square.
        assertEquals("Square", style.get());
    }

    @Test
    void sliderFollowsTheDragAndTheWheelSteps() {
        openDetail("crosshair", "Custom Crosshair");
        Setting<?> size = setting(crosshair, "Size");
        // The slider runs under the row from the name's left edge to the value's right edge.
        DrawnText name = find(host, "Size");
        DrawnText value = find(host, ((NumberSetting) size).format());
        int left = name.x();
        int right = value.x() + RenderUtil.width(value.text());
        // 21 px below the top of the name lies on the slider track.
        int y = name.y() + 21;

        host.mouseDown(left, y, LEFT);
        // The track maps from 1 at its left edge to 15 at its right edge. The midpoint gives (1 +
        // 15) / 2 = 8.
        assertEquals(1.0, size.get());
        host.moveMouse(right, y);
        assertEquals(15.0, size.get());
        // Moves while the button is held drag the value. The release keeps the last one.
        host.moveMouse((left + right) / 2.0, y);
        host.mouseUp(LEFT);
        assertEquals(8.0, size.get());
        assertTrue(host.render().stream().anyMatch(t -> t.text().equals("8")));

        // One wheel step down lowers the value by one step: 8 becomes 7.
        host.scroll(left + 10, y, -1);
        assertEquals(7.0, size.get());
    }

    @Test
    void colourPickerSetsFromTheFieldAndAlphaStripAndHasQuickButtons() {
        openDetail("crosshair", "Custom Crosshair");
        Setting<?> color = setting(crosshair, "Color");
        click(host, "Color", LEFT);
        DrawnText name = find(host, "Color");
        DrawnText hex = find(host, "#FFFFFFFF");
        int top = hex.y() - 2;

        // Top right of the saturation/brightness field: full colour of the hue (red).
        host.click(name.x() + 63, top, LEFT);
        // The colour starts white, and this corner of the field gives opaque red.
        assertEquals(0xFFFF0000, color.get());
        // Bottom of the alpha strip, left of the hex readout: transparent.
        host.click(hex.x() - 12, top + 63, LEFT);
        // The bottom of the alpha strip sets alpha to 0 and keeps the RGB.
        assertEquals(0x00FF0000, color.get());
        assertNotNull(find(host, "#00FF0000"));

        click(host, "Use Accent", LEFT);
        // The expected value has its alpha byte at 0, like the colour just before.
        assertEquals(Theme.accent() & 0xFFFFFF, (Integer) color.get());
        click(host, "Reset", LEFT);
        // Reset restores 0xFFFFFFFF, the value shown when the picker was opened.
        assertEquals(0xFFFFFFFF, color.get());
    }

    @Test
    void keyCaptureBindsCancelsAndClears() {
        openDetail("crosshair", "Custom Crosshair");
        click(host, "Keybind", LEFT);
        // The editor's prompt is "Press a key...", not the grid pill's "Press key...".
        assertNotNull(find(host, "Press a key..."));
        host.key(KEY_G);
        assertEquals(KEY_G, crosshair.getKeybind().getKey());

        // Escape ends the capture only; the detail view stays open.
        click(host, "Keybind", LEFT);
        host.key(41);
        assertEquals(KEY_G, crosshair.getKeybind().getKey());
        assertNotNull(find(host, "‹ Back"));

        click(host, "Keybind", LEFT);
        // Backspace during capture clears the binding instead of binding Backspace.
        host.key(42);
        assertFalse(crosshair.getKeybind().isBound());
        assertInstanceOf(ClickGUI.class, host.screen());
    }

    @Test
    void textFieldTypesDeletesWordsPastesAndEnterLeavesIt() {
        Setting<?> keywords = setting(MelneTra.get().modules().get(ChatFilter.class), "Keywords");
        openDetail("chat filter", "Chat Filter");
        click(host, "Type...", LEFT);
        host.type("[Party], bought");
        // Every typed character is written straight into the setting.
        assertEquals("[Party], bought", keywords.get());
        // Control+Backspace removes the last word.
        host.key(224);
        host.key(42);
        host.release(42);
        host.release(224);
        assertEquals("[Party], ", keywords.get());
        // Control+V pastes the clipboard on one line.
        host.mc.keyboardHandler.setClipboard("[Team]\nsold");
        host.key(224);
        host.key(25);
        host.release(25);
        host.release(224);
        assertEquals("[Party], [Team] sold", keywords.get());

        // Enter (40) leaves the field, so the keys no longer go into it.
        host.key(40);
        assertFalse(((ClickGUI) host.screen()).getCurrentPage().isCapturingKeys());
        // With the field left, Escape closes the detail view.
        host.key(41);
        assertFalse(host.render().stream().anyMatch(t -> t.text().equals("‹ Back")));
    }
}
