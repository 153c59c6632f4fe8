/*
 * Builds one row of the vanilla server list for a partner server and keeps it live while the list
 * is shown. The row wraps a ServerData made from the partner's name and trimmed address. The first
 * render queues an asynchronous ping on a shared pool, and the pinger writes state, MOTD, ping and
 * icon bytes back into that ServerData. Every frame then reads that shared object to choose the
 * status sprite, status text, tooltip and favicon. Clicks on the icon, double clicks anywhere and
 * selection keys pass the ServerData to the screen's join, and close releases the favicon texture.
 */
package de.melnetra.gui.vanilla;

import com.mojang.blaze3d.platform.NativeImage;

import de.melnetra.MelneTra;
import de.melnetra.backend.Models;
import de.melnetra.gui.RenderUtil;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * One row in the VIP partner servers section of the vanilla server list.
 * Joining hands the partner address to the multiplayer screen like a normal
 * server entry.
 */
public final class PartnerServerEntry extends ServerSelectionList.Entry {
    /**
     * Pixel size used for the favicon, the join overlay sprite, the click hit area and the offset
     * of the text column.
     */
    private static final int ICON = 32;

    // A small shared pool of daemon threads pings the partner rows off the render thread.
    private static final ExecutorService PINGER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "MelneTra Partner Pinger");
        // Daemon threads let the JVM exit even while a ping is still waiting on the network.
        t.setDaemon(true);
        return t;
    });

    private static final Identifier INCOMPATIBLE =
            Identifier.withDefaultNamespace("server_list/incompatible");
    private static final Identifier UNREACHABLE =
            Identifier.withDefaultNamespace("server_list/unreachable");
    /**
     * Ordered from weakest to strongest signal, so statusIcon picks index 4 for the fastest
     * replies.
     */
    private static final Identifier[] PING = {
            Identifier.withDefaultNamespace("server_list/ping_1"),
            Identifier.withDefaultNamespace("server_list/ping_2"),
            Identifier.withDefaultNamespace("server_list/ping_3"),
            Identifier.withDefaultNamespace("server_list/ping_4"),
            Identifier.withDefaultNamespace("server_list/ping_5")};
    /**
     * Animation frames that statusIcon plays forward and then backward while a ping is pending.
     */
    private static final Identifier[] PINGING = {
            Identifier.withDefaultNamespace("server_list/pinging_1"),
            Identifier.withDefaultNamespace("server_list/pinging_2"),
            Identifier.withDefaultNamespace("server_list/pinging_3"),
            Identifier.withDefaultNamespace("server_list/pinging_4"),
            Identifier.withDefaultNamespace("server_list/pinging_5")};
    private static final Identifier JOIN =
            Identifier.withDefaultNamespace("server_list/join");
    private static final Identifier JOIN_HIGHLIGHTED =
            Identifier.withDefaultNamespace("server_list/join_highlighted");

    private final JoinMultiplayerScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    private final Models.Partner partner;
    private final ServerData data;
    private final FaviconTexture icon;
    /**
     * Bytes behind the current texture; it starts null, so a row with no icon never triggers a
     * clear.
     */
    private byte[] lastIconBytes;

    public PartnerServerEntry(JoinMultiplayerScreen screen, Models.Partner partner) {
        this.screen = screen;
        this.partner = partner;
        // The address is trimmed so surrounding whitespace never reaches the pinger or the join
        // call.
        this.data = new ServerData(partner.name(), partner.serverAddress().trim(), ServerData.Type.OTHER);
        // The texture is keyed by the trimmed address under a partner prefix.
        this.icon = FaviconTexture.forServer(this.mc.getTextureManager(), "melnetra-partner/" + this.data.ip);
    }

    public Models.Partner partner() {
        return this.partner;
    }

    private void ping() {
        // The state leaves INITIAL before the task is queued, so later frames do not submit a
        // second ping.
        this.data.setState(ServerData.State.PINGING);
        this.data.motd = CommonComponents.EMPTY;
        this.data.status = CommonComponents.EMPTY;
        PINGER.submit(() -> {
            try {
                // The first callback does nothing; the second marks the row SUCCESSFUL only when
                // the reported protocol equals the client's, otherwise INCOMPATIBLE.
                this.screen.getPinger().pingServer(this.data, () -> {
                }, () -> this.data.setState(
                        this.data.protocol == SharedConstants.getCurrentVersion().protocolVersion()
                                ? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE),
                        EventLoopGroupHolder.remote(this.mc.options.useNativeTransport()));
            } catch (UnknownHostException e) {
                this.data.setState(ServerData.State.UNREACHABLE);
                this.data.motd = Component.translatable("multiplayer.status.cannot_resolve").withColor(-65536);
            } catch (Exception e) {
                // Any other failure while pinging also marks the row unreachable, with a "cannot
                // connect" MOTD.
                this.data.setState(ServerData.State.UNREACHABLE);
                this.data.motd = Component.translatable("multiplayer.status.cannot_connect").withColor(-65536);
            }
        });
    }

    public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovering, float partialTick) {
        // Pinging is started lazily by the first frame that draws the row, not by the constructor.
        if (this.data.state() == ServerData.State.INITIAL) {
            ping();
        }
        updateIcon();

        int x = getContentX();
        int y = getContentY();
        int contentRight = getContentRight();

        // Row background, a tinted gradient with a subtle accent stripe on the left.
        RenderUtil.horizontalGradient(guiGraphics, getX(), getY(), getWidth(), getHeight(), 0x26F59E0B, 0x00F59E0B);
        // A one-pixel stripe on the left edge, inset two pixels from the top and bottom.
        guiGraphics.fill(getX(), getY() + 2, getX() + 1, getY() + getHeight() - 2, 0xB0FBBF24);

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, this.icon.textureLocation(), x, y, 0.0F, 0.0F, ICON, ICON, ICON, ICON);

        // Ping indicator, right-aligned so the name can never collide with it.
        Identifier statusIcon = statusIcon();
        // The sprite is 10 pixels wide and sits 5 pixels from the right edge; with contentRight
        // 300 it starts at x 285.
        int statusIconX = contentRight - 10 - 5;
        guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, statusIcon, statusIconX, y, 10, 8);

        Component status = this.data.state() == ServerData.State.INCOMPATIBLE
                ? this.data.version.copy().withStyle(ChatFormatting.RED) : this.data.status;
        int statusWidth = this.mc.font.width(status);
        // The status text ends 5 pixels left of the sprite; a 40-pixel text with the sprite at 285
        // starts at 240.
        int statusX = statusIconX - statusWidth - 5;
        guiGraphics.text(this.mc.font, status, statusX, y + 1, 0xFF808080);

        // Name with an inline VIP crown badge; the name is clamped so the status stays clear.
        int textX = x + ICON + 3;
        int badgeW = ServerSections.vipBadgeWidth();
        // Room for the name after the badge and an 8-pixel gap, never less than 20; with statusX
        // 240, textX 140 and a 40-pixel badge that gives 52.
        int nameMax = Math.max(20, statusX - textX - badgeW - 8);
        String name = RenderUtil.trim(this.data.name, nameMax);
        guiGraphics.text(this.mc.font, name, textX, y + 1, 0xFFFFFFFF);
        // The badge follows the trimmed name, so its position shifts with the name's drawn width.
        ServerSections.vipBadge(guiGraphics, textX + this.mc.font.width(name) + 4, y - 1);

        Component body = this.data.motd;
        // While the MOTD is null or empty, for example during a ping when it is reset to empty,
        // the partner description is shown instead.
        if ((body == null || body.getString().isEmpty()) && this.partner.description() != null) {
            body = Component.literal(this.partner.description());
        }
        if (body != null) {
            // Only the first two wrapped lines are drawn, 9 pixels apart and starting 12 pixels
            // below the top.
            List<FormattedCharSequence> lines = this.mc.font.split(body, getContentWidth() - ICON - 2);
            for (int i = 0; i < Math.min(lines.size(), 2); i++) {
                guiGraphics.text(this.mc.font, lines.get(i), textX, y + 12 + 9 * i, 0xFF808080);
            }
        }

        // The status sprite's tooltip wins; the player list shows only when the sprite is not
        // hovered and the status text is.
        if (mouseX >= statusIconX && mouseX <= statusIconX + 10 && mouseY >= y && mouseY <= y + 8) {
            guiGraphics.setTooltipForNextFrame(statusTooltip(), mouseX, mouseY);
        } else if (this.data.playerList != null && !this.data.playerList.isEmpty()
                && mouseX >= statusX && mouseX <= statusX + statusWidth && mouseY >= y && mouseY <= y + 8) {
            guiGraphics.setTooltipForNextFrame(this.data.playerList.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
        }

        if (hovering) {
            guiGraphics.fill(x, y, x + ICON, y + ICON, 0xA0909090);
            // The join sprite is highlighted only while the pointer is within the 32-pixel icon
            // column.
            boolean overIcon = mouseX - x < ICON && mouseX >= x;
            guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, overIcon ? JOIN_HIGHLIGHTED : JOIN, x, y, ICON, ICON);
        }
    }

    private Identifier statusIcon() {
        return switch (this.data.state()) {
            case INITIAL, PINGING -> {
                // Milliseconds divided by 100 and masked give 0 to 7, and the fold maps 5, 6, 7 to
                // 3, 2, 1, so frames run 0-4-0 over 800 ms.
                int i = (int) (Util.getMillis() / 100L & 7L);
                yield PINGING[i > 4 ? 8 - i : i];
            }
            case INCOMPATIBLE -> INCOMPATIBLE;
            case UNREACHABLE -> UNREACHABLE;
            // Lower ping means more bars: 120 ms gives index 4, 450 ms gives 2, and 1000 ms or
            // more gives 0.
            case SUCCESSFUL -> PING[this.data.ping < 150L ? 4 : this.data.ping < 300L ? 3 : this.data.ping < 600L ? 2 : this.data.ping < 1000L ? 1 : 0];
        };
    }

    private Component statusTooltip() {
        return switch (this.data.state()) {
            case INITIAL, PINGING -> Component.translatable("multiplayer.status.pinging");
            case INCOMPATIBLE -> Component.translatable("multiplayer.status.incompatible");
            case UNREACHABLE -> Component.translatable("multiplayer.status.no_connection");
            case SUCCESSFUL -> Component.translatable("multiplayer.status.ping", this.data.ping);
        };
    }

    private void updateIcon() {
        byte[] bytes = this.data.getIconBytes();
        // Arrays.equals treats two nulls as equal, so the texture is changed only when the bytes
        // actually differ.
        if (!Arrays.equals(bytes, this.lastIconBytes)) {
            this.lastIconBytes = bytes;
            if (bytes == null) {
                this.icon.clear();
            } else {
                try {
                    this.icon.upload(NativeImage.read(bytes));
                } catch (Throwable t) {
                    MelneTra.LOGGER.warn("Invalid icon for partner server {} ({})", this.data.name, this.data.ip, t);
                    this.icon.clear();
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click position relative to the icon column; only 0 to 31 counts as a click on the icon.
        int relX = (int) event.x() - getContentX();
        // Outside the icon, a double click joins and a single click goes to the list's normal
        // handling.
        if (relX < 0 || relX >= ICON) {
            if (doubleClick) {
                join();
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }
        join();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // A selection key joins directly and consumes the event.
        if (keyEvent.isSelection()) {
            join();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    public void join() {
        this.screen.join(this.data);
    }

    public Component getNarration() {
        return Component.translatable("narrator.select", Component.literal(this.data.name + " (VIP partner server)"));
    }

    protected boolean matches(ServerSelectionList.Entry entry) {
        // Rows match by partner slug, so a rebuilt row for the same partner is treated as the same
        // row.
        return entry instanceof PartnerServerEntry other && other.partner.slug().equals(this.partner.slug());
    }

    @Override
    public void close() {
        // Frees the favicon texture that belongs to this row.
        this.icon.close();
    }
}
