/*
 * Replaces the selection highlight of vanilla list widgets with VanillaSkin's drawing while that
 * skin is enabled, passing the selected entry's bounds.
 */
package de.melnetra.mixin;

import de.melnetra.gui.vanilla.VanillaSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the selection of vanilla lists with the client skin when it is enabled. */
@Mixin(AbstractSelectionList.class)
public abstract class AbstractSelectionListMixin {
    @Inject(method = "extractSelection", at = @At("HEAD"), cancellable = true)
    private void melnetra$selection(GuiGraphicsExtractor g, AbstractSelectionList.Entry<?> entry, int outlineColor, CallbackInfo ci) {
        if (!VanillaSkin.enabled()) return;
        // The final flag is true only when the outline colour vanilla passed in is -1.
        VanillaSkin.selection(g, entry.getX(), entry.getY(), entry.getWidth(), entry.getHeight(), outlineColor == -1);
        // Cancelling skips vanilla's own selection drawing, so the row is not highlighted twice.
        ci.cancel();
    }
}
