/*
 * Rebuilds the multiplayer server list as sections: partner header, partner entries or a hint when
 * there are none, own-servers header, the online servers, then vanilla's LAN header and network
 * servers. Partner entries come from ServerSections and are rebuilt only when currentPartners()
 * returns a different list instance. The screen's tick calls melnetra$syncPartners, which
 * refreshes only after such a rebuild. removed closes the partner entries and clears the loaded
 * flag so a later refresh loads them again.
 */
package de.melnetra.mixin;

import de.melnetra.backend.Models;
import de.melnetra.gui.vanilla.PartnerServerList;
import de.melnetra.gui.vanilla.ServerSections;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns the entry list for Featured & Partner + Own servers. Synced from
 * {@code JoinMultiplayerScreen.tick}, rebuilt with {@code refreshEntries}.
 */
@Mixin(ServerSelectionList.class)
public abstract class ServerSelectionListMixin extends ObjectSelectionList<ServerSelectionList.Entry>
        implements PartnerServerList {

    @Shadow @Final private JoinMultiplayerScreen screen;
    @Shadow @Final private List<ServerSelectionList.OnlineServerEntry> onlineServers;
    @Shadow @Final private ServerSelectionList.Entry lanHeader;
    @Shadow @Final private List<ServerSelectionList.NetworkServerEntry> networkServers;
    @Shadow private void refreshEntries() {}

    /**
     * Starts as an empty immutable list, so loops and closing are safe before the first load.
     */
    @Unique private List<ServerSelectionList.Entry> melnetra$partners = List.of();
    /**
     * Created lazily on the first sectioned refresh and reused; the header suppliers read counts
     * live, so they stay correct without recreating headers.
     */
    @Unique private ServerSelectionList.Entry melnetra$partnerHeader, melnetra$ownHeader, melnetra$partnerHint;
    /**
     * Compared by reference, not equals, to detect a new partner list.
     */
    @Unique private List<Models.Partner> melnetra$partnerSource;
    /**
     * False before the first load and again after removed, forcing a reload even when the source
     * instance is unchanged.
     */
    @Unique private boolean melnetra$partnersLoaded;

    /**
     * Only present so the class compiles against the superclass constructor; the mixin's
     * constructor is not merged into the target.
     */
    private ServerSelectionListMixin(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /**
     * Recreates the partner entries when the source list changed; returns whether it did.
     */
    @Unique
    private boolean melnetra$loadPartners() {
        List<Models.Partner> source = ServerSections.currentPartners();
        // Same instance and already loaded means no rebuild, so the tick-driven sync stays cheap.
        if (melnetra$partnersLoaded && source == melnetra$partnerSource) return false;
        melnetra$partnersLoaded = true;
        melnetra$partnerSource = source;
        // Old entries are closed before being replaced, so each entry is closed exactly once.
        melnetra$closePartners();
        melnetra$partners = ServerSections.createEntries(this.screen, source);
        return true;
    }

    @Unique
    private void melnetra$closePartners() {
        for (ServerSelectionList.Entry e : melnetra$partners) e.close();
        melnetra$partners = List.of();
    }

    // PartnerServerList
    @Override
    public void melnetra$syncPartners() {
        // Refreshes only on an actual change, avoiding a full list rebuild on every tick.
        if (melnetra$loadPartners()) this.refreshEntries();
    }

    @Inject(method = "refreshEntries", at = @At("HEAD"), cancellable = true)
    private void melnetra$sections(CallbackInfo ci) {
        // Loads partners on the first refresh even before any tick has synced them.
        if (!melnetra$partnersLoaded) melnetra$loadPartners();
        // With sections disabled the hook returns without cancelling, so vanilla refreshEntries
        // builds the list.
        if (!ServerSections.enabled()) return;

        if (melnetra$partnerHeader == null) {
            melnetra$partnerHeader = new ServerSections.Header("Featured & Partner Servers", true, () -> melnetra$partners.size());
            melnetra$ownHeader = new ServerSections.Header("Your Servers", false, () -> this.onlineServers.size());
            melnetra$partnerHint = new ServerSections.Hint(ServerSections::partnerHint);
        }

        // Captured before clearEntries drops the selection.
        ServerSelectionList.Entry previous = this.getSelected();
        List<ServerSelectionList.Entry> rows = new ArrayList<>();

        this.clearEntries();
        // Headers use height 20 and the hint 18; every other row takes the list's default item
        // height.
        this.addEntry(melnetra$partnerHeader, 20);
        for (ServerSelectionList.Entry e : melnetra$partners) this.addEntry(e);
        if (melnetra$partners.isEmpty()) this.addEntry(melnetra$partnerHint, 18);
        this.addEntry(melnetra$ownHeader, 20);
        for (ServerSelectionList.Entry e : this.onlineServers) this.addEntry(e);
        this.addEntry(lanHeader);
        for (ServerSelectionList.NetworkServerEntry e : this.networkServers) this.addEntry(e);

        // Restore the previous selection on the first matching row
        if (previous != null) {
            // The rows are copied into a separate list before being scanned.
            rows.addAll(this.children());
            for (ServerSelectionList.Entry e : rows) {
                // The first matching row wins, so when a partner row matches the old selection it
                // is chosen over a later own-server row.
                if (((ServerEntryAccessor) e).melnetra$matches(previous)) {
                    this.setSelected(e);
                    break;
                }
            }
        }
        // Cancelling stops vanilla from rebuilding the list again without sections.
        ci.cancel();
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void melnetra$removed(CallbackInfo ci) {
        // Entries are closed here because the list is leaving the screen; the next refresh
        // recreates them.
        melnetra$closePartners();
        // The screen may come back to this list (from the add or edit server screen): reload then.
        melnetra$partnersLoaded = false;
    }
}
