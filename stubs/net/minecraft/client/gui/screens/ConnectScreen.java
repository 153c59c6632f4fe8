// Stand-in for the game's connecting screen (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while connecting to a server; the stand-in opens no connection, it only shows the target. */
public class ConnectScreen extends Screen {
    public final ServerAddress address;
    public final ServerData serverData;
    private final Screen lastScreen;

    private ConnectScreen(Screen lastScreen, ServerAddress address, ServerData serverData) {
        super(Component.translatable("connect.connecting"));
        this.lastScreen = lastScreen;
        this.address = address;
        this.serverData = serverData;
    }

    public static void startConnecting(Screen lastScreen, Minecraft minecraft, ServerAddress address, ServerData serverData,
            boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen(lastScreen, address, serverData));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
