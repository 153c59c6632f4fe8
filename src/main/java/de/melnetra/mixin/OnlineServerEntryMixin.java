/*
 * Keeps each online server entry's reordering working when ServerSelectionListMixin puts section
 * rows before the online servers. Vanilla code takes children.indexOf(this) as the entry's
 * position in the saved server list. The wrap subtracts the index of the first online entry to map
 * row index back to server index. swap is replaced so the saved list and the visible rows are each
 * swapped at their own index.
 */
package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Entry-local reorder index via MixinExtras, not redirects. */
@Mixin(ServerSelectionList.OnlineServerEntry.class)
public abstract class OnlineServerEntryMixin {

    @Shadow @Final private JoinMultiplayerScreen screen;

    /** Index of the first online server entry in the list, or 0 if there is none. */
    @Unique
    private static int melnetra$offset(List<?> children) {
        // Linear scan; the first online entry marks where the own-server rows begin.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof ServerSelectionList.OnlineServerEntry) return i;
        }
        // With no online entries nothing needs shifting, so 0 leaves indices unchanged.
        return 0;
    }

    /**
     * Wraps every List.indexOf call in these three methods, so each of them sees the shifted
     * index.
     */
    @WrapOperation(
            method = {"extractContent", "keyPressed", "mouseClicked"},
            at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"))
    private int melnetra$ownIndex(List<?> children, Object entry, Operation<Integer> original) {
        int index = original.call(children, entry);
        // A negative result (entry not found) passes through unshifted. Example: rows [partner
        // header, hint, own header, A, B]; indexOf(B) is 4, offset 3, result 1, B's position in
        // the server list.
        return index < 0 ? index : index - melnetra$offset(children);
    }

    @Inject(method = "swap", at = @At("HEAD"), cancellable = true)
    private void melnetra$swap(int first, int second, CallbackInfo ci) {
        // first and second are server-list indices, computed through the shifted indexOf above.
        this.screen.getServers().swap(first, second);
        ServerSelectionList list = ((JoinMultiplayerScreenAccessor) this.screen).melnetra$serverList();
        // Adding the offset back turns server indices into row indices: with offset 3, swapping
        // servers 0 and 1 swaps rows 3 and 4.
        int offset = melnetra$offset(list.children());
        ((AbstractSelectionListAccessor) list).melnetra$swap(first + offset, second + offset);
        // Cancelled so vanilla does not swap rows again at unshifted indices.
        ci.cancel();
    }
}
