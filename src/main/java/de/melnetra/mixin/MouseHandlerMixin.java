/*
 * Posts mouse button and scroll input to the client event bus, with the same gate as the keyboard
 * mixin: no client, no GUI, or an open screen means nothing is posted. Button events only observe,
 * while a cancelled scroll event stops vanilla scroll handling.
 */
package de.melnetra.mixin;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mouse event sources, gated like the keyboard one. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"))
    private void melnetra$onButton(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        // Same gate as keyPress, so clicks inside screens are not posted.
        if (client == null || mc.gui == null || mc.gui.screen() != null) return;
        client.events().post(new Events.MouseInput(buttonInfo.button(), action));
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void melnetra$onScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        if (client == null || mc.gui == null || mc.gui.screen() != null) return;
        // Only the vertical offset is passed; horizontal scroll is ignored.
        Events.MouseScroll event = client.events().post(new Events.MouseScroll(yOffset));
        // Cancelling skips the rest of vanilla onScroll for this scroll step.
        if (event.isCancelled()) ci.cancel();
    }
}
