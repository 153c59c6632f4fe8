// Stand-in for the game's link confirmation screen (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened; closing returns to the screen it came from. */
public class ConfirmLinkScreen extends Screen {
    public final URI uri;
    private final Screen lastScreen;

    private ConfirmLinkScreen(Screen lastScreen, URI uri) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.uri = uri;
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, uri));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
