/*
 * Turns raw key presses into Events.KeyInput posts on the client event bus, only while no screen
 * is open. It runs before vanilla handling and never cancels it.
 */
package de.melnetra.mixin;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts key input events while no screen is open. */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void melnetra$onKeyPress(long window, int action, KeyEvent input, CallbackInfo ci) {
        MelneTra client = MelneTra.getOrNull();
        Minecraft mc = Minecraft.getInstance();
        // Skips when the client is not set up yet or a GUI screen is open, so typing in menus
        // posts nothing.
        if (client == null || mc.gui == null || mc.gui.screen() != null) return;
        // Every action value is posted as received; listeners must tell presses from releases
        // themselves.
        client.events().post(new Events.KeyInput(input.key(), action));
    }
}
