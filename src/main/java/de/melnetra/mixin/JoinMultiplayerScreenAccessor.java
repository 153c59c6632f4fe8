/*
 * Gives access to the multiplayer screen's private server selection list, so code outside the
 * screen can reach the widget that lists the servers.
 */
package de.melnetra.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JoinMultiplayerScreen.class)
public interface JoinMultiplayerScreenAccessor {
    @Accessor("serverSelectionList")
    ServerSelectionList melnetra$serverList();
}
