// Stand-in for the game's multiplayer screen (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens.multiplayer;

import de.melnetra.mixin.JoinMultiplayerScreenAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** The server list with a join button that is active while a row is selected. */
public class JoinMultiplayerScreen extends Screen implements JoinMultiplayerScreenAccessor {
    protected ServerSelectionList serverSelectionList;
    private Button joinButton;
    private final Screen lastScreen;
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private final ServerList servers = new ServerList();

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // Unlike the game, which loads the saved server list from disk when the screen first
        // opens, this stub loads nothing, so the list shows only servers the host already put in
        // servers.
        if (serverSelectionList == null) {
            serverSelectionList = new ServerSelectionList(this, minecraft, width, height - 96, 32, 36);
            joinButton = new Button();
        }
        onSelectedChange();
    }

    public ServerStatusPinger getPinger() {
        return pinger;
    }

    public ServerList getServers() {
        return servers;
    }

    public void join(ServerData serverData) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(serverData.ip), serverData, false, null);
    }

    private void onSelectedChange() {
        joinButton.active = serverSelectionList.getSelected() != null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        serverSelectionList.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = serverSelectionList.mouseClicked(event, doubleClick);
        onSelectedChange();
        return handled;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return serverSelectionList.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public void removed() {
        // The game also stops its LAN scan and drops pending pings here; this stub only closes the
        // rows.
        serverSelectionList.removed();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public ServerSelectionList melnetra$serverList() {
        return serverSelectionList;
    }
}
