/*
 * Tests ProfilesPage through one Host started in a world, with animation speed 0 so text is drawn
 * where the clicks aim. Profiles made by one test stay in the shared ProfileManager, so each test
 * uses its own profile names. open() presses the menu key and clicks the Profiles tab, inRow picks
 * a row's button by matching its y to the row's name, and the last test renders a bare
 * ProfilesPage at two widths to check that a hidden toolbar button takes no clicks.
 */
package de.melnetra.gui.screens;

import static de.melnetra.Frames.click;
import static de.melnetra.Frames.find;
import static de.melnetra.Frames.first;
import static de.melnetra.Frames.isDrawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.core.ProfileManager;
import de.melnetra.modules.Module;
import de.melnetra.modules.movement.ToggleSprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The profiles page: its jobs driven by clicks and keys in the main panel, and its toolbar layout. */
class ProfilesPageTest {

    /**
     * The mouse button passed when clicking row buttons and the toolbar button.
     */
    private static final int LEFT = 1;

    @TempDir
    static Path runDir;

    private static Host host;
    private static ProfileManager profiles;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0); // the menu key opens the panel in a world
        profiles = MelneTra.get().profiles();
        // Animations off, so every frame is drawn where the clicks are tested.
        MelneTra.get().settings().animationSpeed.set(0.0);
    }

    @AfterEach
    void close() {
        // Closing the screen after each test lets the next open() start from no screen.
        host.mc.gui.setScreen(null);
    }

    /** Opens the main panel on the profiles page. */
    private static void open() {
        host.key(229);
        host.release(229);
        click(host, "Profiles");
    }

    /** A button label drawn on the same row as the given text. */
    private static DrawnText inRow(String row, String button) {
        // Renders a fresh frame, so the lookup sees the current labels, such as "Sure?" after a
        // first Delete click.
        List<DrawnText> frame = host.render();
        DrawnText name = find(frame, row);
        // Needs the exact label on the same y as the row's name; returns null when that row has no
        // such button.
        return frame.stream().filter(t -> t.text().equals(button) && t.y() == name.y()).findFirst().orElse(null);
    }

    /**
     * Holds key 224 while the given key is pressed and released, then lets 224 go, so the modifier
     * is down when the key arrives.
     */
    private static void ctrl(int key) {
        host.key(224);
        host.key(key);
        host.release(key);
        host.release(224);
    }

    @Test
    void createLoadAndExport() {
        open();
        click(host, "New profile name...");
        host.type("PvP");
        // Enter creates the profile from the typed name.
        host.key(40);
        assertTrue(profiles.getProfiles().contains("PvP"));
        // Create with an empty name warns and puts the cursor into the field.
        click(host, "Create");
        assertTrue(isDrawn(host, "Enter a name"));
        // The text goes into the name field because the empty Create put the cursor there.
        host.type("Build");
        click(host, "Create");
        assertTrue(profiles.getProfiles().contains("Build"));

        click(host, inRow("PvP", "Load"), LEFT);
        assertEquals("PvP", profiles.getActive());
        // On the loaded profile's row, "Load" is replaced by "Active".
        assertNotNull(inRow("PvP", "Active"));
        assertTrue(host.render().stream().anyMatch(t -> t.text().startsWith("Active: PvP")));
        assertTrue(isDrawn(host, "☰ PvP")); // the sidebar footer

        click(host, inRow("PvP", "Export"), LEFT);
        // The export is written to the exports folder under the profile's name.
        assertTrue(Files.isRegularFile(MelneTra.get().config().getExportsDir().resolve("PvP.json")));
    }

    @Test
    void renameConfirmsWithEnterAndEscapeCancels() {
        profiles.create("Old");
        open();
        click(host, inRow("Old", "Rename"), LEFT);
        // After this shortcut the typed "New" replaces "Old" instead of being appended, as the
        // checks below show.
        ctrl(4);
        host.type("New");
        host.key(40);
        assertTrue(profiles.getProfiles().contains("New"));
        assertFalse(profiles.getProfiles().contains("Old"));

        click(host, inRow("New", "Rename"), LEFT);
        host.type("er");
        // Escape drops the typed "er" and leaves the panel open.
        host.key(41);
        assertTrue(profiles.getProfiles().contains("New"));
        assertFalse(profiles.getProfiles().contains("Newer"));
        assertNotNull(host.screen());
    }

    @Test
    void deleteTakesASecondClick() {
        profiles.create("Temp");
        open();
        // The first click only arms the button, which is redrawn as "Sure?"; the profile survives
        // until the second click.
        click(host, inRow("Temp", "Delete"), LEFT);
        assertTrue(profiles.getProfiles().contains("Temp"));
        click(host, inRow("Temp", "Sure?"), LEFT);
        assertFalse(profiles.getProfiles().contains("Temp"));
    }

    @Test
    void importsFromTheImportsFolderAndTheClipboard() throws Exception {
        var keyboard = Minecraft.getInstance().keyboardHandler;
        open();
        // A profile with an empty modules object, written after the page opened; Refresh rescans
        // the folder, and the file is imported under its name without ".json".
        Files.writeString(MelneTra.get().config().getImportsDir().resolve("Shared.json"), "{\"modules\": {}}");
        click(host, "Refresh");
        click(host, inRow("⭳ Shared.json", "Import"), LEFT);
        assertTrue(profiles.getProfiles().contains("Shared"));
        // Loaded, what the profile leaves out goes back to its default.
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        sprint.setEnabled(!sprint.isEnabledByDefault());
        click(host, inRow("Shared", "Load"), LEFT);
        assertEquals(sprint.isEnabledByDefault(), sprint.isEnabled());
        // the client settings too: animations are back on
        assertTrue(MelneTra.get().settings().animationSpeed.getDouble() > 0);
        // Loading restored the default animation speed, so it is set back to 0 for the clicks that
        // follow.
        MelneTra.get().settings().animationSpeed.set(0.0);

        keyboard.setClipboard("{\"settings\": {}}");
        click(host, "Import Clipboard");
        // A clipboard import is named "Clipboard".
        assertTrue(profiles.getProfiles().contains("Clipboard"));
        keyboard.setClipboard("not a profile");
        click(host, "Import Clipboard");
        assertTrue(isDrawn(host, "Import failed"));
        // The clipboard is emptied so the toolbar test can expect "" before its own click.
        keyboard.setClipboard("");
    }

    @Test
    void resetActiveRestoresTheDefaultsAndSaveWritesTheProfile() throws Exception {
        Module sprint = MelneTra.get().modules().get(ToggleSprint.class);
        sprint.setEnabled(!sprint.isEnabledByDefault());
        open();
        click(host, "Reset Active");
        assertEquals(sprint.isEnabledByDefault(), sprint.isEnabled());

        Path file = profiles.fileOf(profiles.getActive());
        // The file is deleted only after an empty task on the config's io executor has finished,
        // and checked only after another one, so the Save in between has reached the disk.
        MelneTra.get().config().io().submit(() -> { }).get();
        Files.deleteIfExists(file);
        click(host, "Save");
        MelneTra.get().config().io().submit(() -> { }).get();
        assertTrue(Files.isRegularFile(file));
    }

    private static List<DrawnText> render(ProfilesPage page, int width) {
        // Draws into a 640 by 360 context with the page at the given width and 300 high; mouse at
        // -1,-1 keeps any hover off the page.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        page.setBounds(0, 0, width, 300);
        page.render(g, -1, -1, 0);
        return g.texts;
    }

    /** A toolbar button that no longer fits is neither drawn nor clickable at its old place. */
    @Test
    void toolbarButtonsThatDoNotFitAreNotClickable() {
        var keyboard = Minecraft.getInstance().keyboardHandler;
        String folder = MelneTra.get().config().getRoot().toAbsolutePath().toString();
        ProfilesPage page = new ProfilesPage();
        DrawnText copy = first(render(page, 600), "Copy Folder Path");
        assertNotNull(copy);

        // At 300 wide the button is not drawn, and a click where it was at 600 wide is refused and
        // leaves the clipboard empty.
        assertNull(first(render(page, 300), "Copy Folder Path"));
        assertFalse(page.mouseClicked(copy.x() + 1, copy.y() + 1, 1));
        assertEquals("", keyboard.getClipboard());

        // Wide again, the button is back and works.
        assertNotNull(first(render(page, 600), "Copy Folder Path"));
        // Back at 600 wide the same spot copies the absolute config root path.
        assertTrue(page.mouseClicked(copy.x() + 1, copy.y() + 1, 1));
        assertEquals(folder, keyboard.getClipboard());
    }
}
