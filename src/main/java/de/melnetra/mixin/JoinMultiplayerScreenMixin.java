/*
 * Hooks the multiplayer screen in three places. Each tick it asks the server list, cast to
 * PartnerServerList (implemented by ServerSelectionListMixin), to resync its partner entries.
 * After a selection change it disables the join button when the selected row is a section header
 * or hint. Closing the screen after it was opened from a pause screen with no level loaded opens a
 * new title screen instead of the vanilla close.
 */
package de.melnetra.mixin;

import de.melnetra.gui.vanilla.PartnerServerList;
import de.melnetra.gui.vanilla.ServerSections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Syncs the partner entries, keeps section rows unjoinable, and goes back without a world. */
@Mixin(JoinMultiplayerScreen.class)
public abstract class JoinMultiplayerScreenMixin {

    /**
     * Shadowed so the list and button can be read; the list is null-checked before use.
     */
    @Shadow protected ServerSelectionList serverSelectionList;
    @Shadow private Button joinButton;
    @Shadow @Final private Screen lastScreen;

    @Inject(method = "tick", at = @At("TAIL"))
    private void melnetra$syncPartners(CallbackInfo ci) {
        // The cast works because ServerSelectionListMixin applies PartnerServerList to every
        // ServerSelectionList; the list only rebuilds when the partners changed.
        if (serverSelectionList != null) ((PartnerServerList) serverSelectionList).melnetra$syncPartners();
    }

    @Inject(method = "onSelectedChange", at = @At("TAIL"))
    private void melnetra$headerNotJoinable(CallbackInfo ci) {
        if (serverSelectionList == null) return;
        ServerSelectionList.Entry selected = serverSelectionList.getSelected();
        // Runs after vanilla has set the button state, so it overrides it for rows that are not
        // servers.
        if (selected instanceof ServerSections.Header || selected instanceof ServerSections.Hint) {
            joinButton.active = false;
        }
    }

    /** Back from a pause screen without a loaded world returns to the title screen. */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true)
    private void melnetra$backWithoutWorld(CallbackInfo ci) {
        var mc = Minecraft.getInstance();
        // Both conditions are needed: with a level loaded, vanilla returns to the pause screen as
        // usual.
        if (lastScreen instanceof PauseScreen && mc.level == null) {
            mc.gui.setScreen(new TitleScreen());
            // Cancelling keeps vanilla onClose from also switching screens.
            ci.cancel();
        }
    }
}
