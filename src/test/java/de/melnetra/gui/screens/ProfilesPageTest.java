package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ProfilesPageTest {

    @TempDir
    static Path runDir;

    @BeforeAll
    static void start() throws Exception {
        Host.start(runDir);
    }

    private static List<DrawnText> render(ProfilesPage page, int width) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        page.setBounds(0, 0, width, 300);
        page.render(g, -1, -1, 0);
        return g.texts;
    }

    private static DrawnText find(List<DrawnText> texts, String text) {
        return texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    /** A toolbar button that no longer fits is neither drawn nor clickable at its old place. */
    @Test
    void toolbarButtonsThatDoNotFitAreNotClickable() {
        var keyboard = Minecraft.getInstance().keyboardHandler;
        String folder = MelneTra.get().config().getRoot().toAbsolutePath().toString();
        ProfilesPage page = new ProfilesPage();
        DrawnText copy = find(render(page, 600), "Copy Folder Path");
        assertNotNull(copy);

        assertNull(find(render(page, 300), "Copy Folder Path"));
        assertFalse(page.mouseClicked(copy.x() + 1, copy.y() + 1, 1));
        assertEquals("", keyboard.getClipboard());

        // Wide again, the button is back and works.
        assertNotNull(find(render(page, 600), "Copy Folder Path"));
        assertTrue(page.mouseClicked(copy.x() + 1, copy.y() + 1, 1));
        assertEquals(folder, keyboard.getClipboard());
    }
}
