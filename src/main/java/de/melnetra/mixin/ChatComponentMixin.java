/*
 * Passes every chat message through ChatFilter before vanilla adds it to the chat component, and
 * notifies ChatFilter whenever chat is cleared.
 */
package de.melnetra.mixin;

import de.melnetra.modules.misc.ChatFilter;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    @Inject(method = "addMessage", at = @At("HEAD"), cancellable = true)
    private void melnetra$filter(Component contents, MessageSignature signatureHeader, GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // If onMessage returns true, the call is cancelled and vanilla never adds the message.
        if (ChatFilter.onMessage(contents)) ci.cancel();
    }

    /**
     * Runs at the head, before vanilla clears anything, whether or not sent messages are cleared
     * as well.
     */
    @Inject(method = "clearMessages", at = @At("HEAD"))
    private void melnetra$clear(boolean clearSentMessages, CallbackInfo ci) { ChatFilter.onClear(); }
}
