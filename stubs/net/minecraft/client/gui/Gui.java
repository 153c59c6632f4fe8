// Stand-in for the game's GUI (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import java.util.function.Supplier;

/** Holds the open screen, the in-game HUD and the chat log. */
public class Gui {
    public final Hud hud = new Hud();
    public final ChatComponent chat = new ChatComponent();
    private final Minecraft minecraft;
    private Screen screen;
    /** The game's {@code new TitleScreen()} in setScreen; the host points it where GuiMixin's redirect would. */
    public Supplier<TitleScreen> newTitleScreen = TitleScreen::new;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen (removed()), then opens the new one (added(), then init at the window size);
     * none with no level joined opens a new title screen.
     */
    public void setScreen(Screen screen) {
        // The game also opens a death screen for null while dead; not here.
        if (screen == null && minecraft.level == null) screen = newTitleScreen.get();
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
