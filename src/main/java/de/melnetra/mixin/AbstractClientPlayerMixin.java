/*
 * Hooks the return of the player's skin lookup so the backend's cosmetics manager can substitute a
 * patched skin, keyed by the player's UUID.
 */
package de.melnetra.mixin;

import de.melnetra.MelneTra;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void melnetra$cape(CallbackInfoReturnable<PlayerSkin> cir) {
        // Cosmetics are entirely optional: until the backend exists, skins are untouched.
        MelneTra client = MelneTra.getOrNull();
        // With no client instance or no backend, the skin vanilla computed is returned unchanged.
        if (client == null || client.backend() == null) return;
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        PlayerSkin original = cir.getReturnValue();
        PlayerSkin patched = client.backend().cosmetics().patchSkin(self.getUUID(), original);
        // The return value is replaced only when patchSkin hands back a different object;
        // returning the same instance leaves vanilla's result in place.
        if (patched != original) cir.setReturnValue(patched);
    }
}
