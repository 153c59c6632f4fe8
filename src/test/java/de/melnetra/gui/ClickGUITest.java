package de.melnetra.gui;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.find;
import static de.melnetra.Frames.isDrawn;
import static de.melnetra.Frames.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.gui.screens.AboutPage;
import de.melnetra.gui.screens.ModulesPage;
import de.melnetra.modules.Module;
import de.melnetra.modules.movement.ToggleSprint;
import de.melnetra.modules.render.Fullbright;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The main panel driven by clicks and keys: sidebar, remembered page, About, and the module grid. */
class ClickGUITest {

    /**
     * Mouse button numbers as the host's click calls take them.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 3;
    /**
     * The key code that a bound pill shows as "G".
     */
    private static final int KEY_G = 10;

    @TempDir
    static Path runDir;

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0); // the menu key opens the panel in a world
        // Animations off, so every frame is drawn where the clicks are tested.
        MelneTra.get().settings().animationSpeed.set(0.0);
    }

    @AfterEach
    void close() {
        // Each test starts with no screen open. Otherwise the menu key in open() would close the
        // panel instead of opening it.
        host.mc.gui.setScreen(null);
    }

    private static ClickGUI open(String page) {
        // Press and release. A key still held down is not counted as a new press, so the next
        // open() would do nothing.
        host.key(229);
        host.release(229);
        click(host, page, LEFT);
        // The cast fails the test if the menu key did not open the panel.
        return (ClickGUI) host.screen();
    }

    /** The text drawn on the same module card as its name, below and right of it. */
    private static DrawnText onCard(String module, String text) {
        DrawnText name = find(host, module);
        // The card is taken as the area up to 40 px below the name and 220 px right of its left
        // edge. A text outside this area counts as not on the card.
        DrawnText found = host.render().stream().filter(t -> t.text().equals(text)
                && t.y() > name.y() && t.y() < name.y() + 40 && t.x() >= name.x() && t.x() < name.x() + 220)
                .findFirst().orElse(null);
        assertNotNull(found, "\"" + text + "\" is not drawn on the card of " + module);
        return found;
    }

    @Test
    void sidebarSwitchesPagesAndThePanelReopensOnTheLastOne() {
        ClickGUI gui = open("Settings");
        assertTrue(isDrawn(host, "Reset Settings"));
        click(host, "About", LEFT);
        assertInstanceOf(AboutPage.class, gui.getCurrentPage());
        // About: the versions of the game and loader, and the menu key.
        List<String> about = texts(host);
        assertTrue(about.containsAll(List.of("Minecraft Version", "stand-in", "Fabric Loader",
                "Open this menu with Right Shift")), about.toString());

        // Escape closes the panel. Reopening it must land on About again, not on the first page.
        host.key(41);
        host.key(229);
        host.release(229);
        assertInstanceOf(AboutPage.class, ((ClickGUI) host.screen()).getCurrentPage());
        assertTrue(isDrawn(host, "Entwickler"));
    }

    @Test
    void searchAndCategoryChipsFilterTheGrid() {
        open("Modules");
        // Typing with nothing focused goes into the search field.
        host.type("sneak");
        assertTrue(isDrawn(host, "Toggle Sneak"));
        assertFalse(isDrawn(host, "Toggle Sprint"));
        // A right click on the field clears it.
        click(host, "sneak", RIGHT);
        assertTrue(isDrawn(host, "Toggle Sprint"));

        click(host, "◐ Render", LEFT);
        assertTrue(isDrawn(host, "Fullbright"));
        assertFalse(isDrawn(host, "Toggle Sprint"));
        click(host, "All", LEFT);
        assertTrue(isDrawn(host, "Toggle Sprint"));
    }

    @Test
    void clickingACardTogglesItsModule() {
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        boolean before = sprint.isEnabled();
        long active = MelneTra.get().modules().countEnabled();
        open("Modules");
        click(host, "Toggle Sprint", LEFT);
        assertEquals(!before, sprint.isEnabled());
        // The footer counts again after the toggle. For example, 5 active with sprint off becomes
        // "6 active modules".
        assertTrue(isDrawn(host, (active + (before ? -1 : 1)) + " active modules"));
        // The second click restores the state, so the later tests see the original setting.
        click(host, "Toggle Sprint", LEFT);
        assertEquals(before, sprint.isEnabled());
    }

    @Test
    void keyPillBindsUnbindsAndCancels() {
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        // -1 leaves the module unbound, so its pill reads "No key".
        sprint.getKeybind().set(-1);
        open("Modules");

        click(host, onCard("Toggle Sprint", "No key"), LEFT);
        assertTrue(isDrawn(host, "Press key..."));
        host.key(KEY_G);
        // During capture a single press binds the key. No release is needed.
        assertEquals(KEY_G, sprint.getKeybind().getKey());
        // Escape while capturing cancels: the binding stays and the panel stays open.
        click(host, onCard("Toggle Sprint", "G"), LEFT);
        host.key(41);
        assertEquals(KEY_G, sprint.getKeybind().getKey());
        assertInstanceOf(ClickGUI.class, host.screen());
        // Backspace unbinds.
        click(host, onCard("Toggle Sprint", "G"), LEFT);
        host.key(42);
        assertFalse(sprint.getKeybind().isBound());
        // A right click on the pill unbinds too.
        sprint.getKeybind().set(KEY_G);
        click(host, onCard("Toggle Sprint", "G"), RIGHT);
        assertFalse(sprint.getKeybind().isBound());
        assertNotNull(onCard("Toggle Sprint", "No key"));
    }

    @Test
    void detailViewShowsTheSettingsAndTogglesTheModule() {
        Module fullbright = MelneTra.get().modules().get(Fullbright.class);
        boolean before = fullbright.isEnabled();
        ClickGUI gui = open("Modules");
        ModulesPage page = (ModulesPage) gui.getCurrentPage();

        click(host, onCard("Fullbright", "⚙"), LEFT);
        assertTrue(isDrawn(host, "‹ Back"));
        assertTrue(isDrawn(host, "Keybind"));
        assertTrue(isDrawn(host, fullbright.getSettings().get(0).getName()));
        // The switch right of the state text toggles the module.
        DrawnText state = find(host, before ? "Enabled" : "Disabled");
        // The switch sits 10 px past the end of the state text. 2 px down keeps the click inside
        // it.
        host.click(state.x() + RenderUtil.width(state.text()) + 10, state.y() + 2, LEFT);
        assertEquals(!before, fullbright.isEnabled());
        assertTrue(isDrawn(host, before ? "Disabled" : "Enabled"));
        click(host, "‹ Back", LEFT);
        assertFalse(isDrawn(host, "‹ Back"));

        // A right click on a card opens its detail as well; Escape goes back to the grid.
        click(host, "Fullbright", RIGHT);
        assertTrue(isDrawn(host, "‹ Back"));
        host.key(41);
        assertFalse(isDrawn(host, "‹ Back"));
        // Escape in the detail view returns to the same page object, and the panel stays open.
        assertSame(page, gui.getCurrentPage());
        assertInstanceOf(ClickGUI.class, host.screen());
    }

    /** The panel is laid out at window size / GUI Scale and drawn scaled up; clicks are scaled back. */
    @Test
    void atAnotherGuiScaleClicksHitWhatIsDrawn() {
        // At 1.5, clicks at the drawn positions only hit if the panel scales them back.
        MelneTra.get().settings().guiScale.set(1.5);
        ClickGUI gui = open("Settings");
        click(host, "About", LEFT);
        assertInstanceOf(AboutPage.class, gui.getCurrentPage());
        // Back to the default, so that the tests after this one are laid out at the normal scale.
        MelneTra.get().settings().guiScale.reset();
    }
}
