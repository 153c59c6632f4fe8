// Stand-in for the game's multiplayer server list (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens.multiplayer;

import de.melnetra.mixin.ServerEntryAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** The saved servers of the screen's server list, then the LAN header and the LAN servers found. */
public class ServerSelectionList extends ObjectSelectionList<ServerSelectionList.Entry> {
    private final JoinMultiplayerScreen screen;
    private final List<OnlineServerEntry> onlineServers = new ArrayList<>();
    private final Entry lanHeader = new LanHeader();
    private final List<NetworkServerEntry> networkServers = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
        // The saved servers are copied once here, and networkServers is never filled, unlike the
        // game, whose screen refreshes both lists later.
        for (ServerData server : screen.getServers().servers) onlineServers.add(new OnlineServerEntry(screen, server));
        refreshEntries();
    }

    private void refreshEntries() {
        clearEntries();
        for (Entry entry : onlineServers) addEntry(entry);
        addEntry(lanHeader);
        for (Entry entry : networkServers) addEntry(entry);
    }

    /** The screen is closing: entries release their resources. */
    public void removed() {
        for (Entry entry : children()) entry.close();
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> implements AutoCloseable, ServerEntryAccessor {
        public abstract void join();

        /** Whether this row stands for the same thing as the given one (to keep the selection across rebuilds). */
        protected abstract boolean matches(Entry entry);

        @Override
        public boolean melnetra$matches(Entry entry) {
            return matches(entry);
        }

        @Override
        public void close() {
        }
    }

    /** A saved server. */
    public static class OnlineServerEntry extends Entry {
        private final JoinMultiplayerScreen screen;
        private final ServerData serverData;

        public OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) {
            this.screen = screen;
            this.serverData = serverData;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Draws only the name, where the game also draws the icon, message of the day, player
            // count and ping.
            graphics.text(Minecraft.getInstance().font, serverData.name, getContentX() + 35, getContentY() + 1, 0xFFFFFFFF, false);
        }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", serverData.name);
        }

        @Override
        public void join() {
            screen.join(serverData);
        }

        @Override
        protected boolean matches(Entry entry) {
            return entry instanceof OnlineServerEntry other && other.serverData == serverData;
        }
    }

    /** A server found on the local network. */
    public abstract static class NetworkServerEntry extends Entry {
    }

    private static final class LanHeader extends Entry {
        /**
         * Fixed English text, unlike the game's translated, animated scanning line.
         */
        private static final String TEXT = "Scanning for games on your local network";

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.text(Minecraft.getInstance().font, TEXT, getContentX(), getContentY(), 0xFFFFFFFF, false);
        }

        @Override
        public Component getNarration() {
            return Component.literal(TEXT);
        }

        @Override
        public void join() {
        }

        @Override
        protected boolean matches(Entry entry) {
            return entry == this;
        }
    }
}
