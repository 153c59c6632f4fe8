/*
 * Exposes the package-private Entry.matches so ServerSelectionListMixin can compare rows.
 */
package de.melnetra.mixin;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for {@code Entry.matches}. */
@Mixin(ServerSelectionList.Entry.class)
public interface ServerEntryAccessor {

    @Invoker("matches")
    boolean melnetra$matches(ServerSelectionList.Entry entry);
}
