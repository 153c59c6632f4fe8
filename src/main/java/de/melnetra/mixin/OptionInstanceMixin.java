package de.melnetra.mixin;

import de.melnetra.modules.player.MainHand;
import de.melnetra.modules.render.Fullbright;
import de.melnetra.util.OptionsSaveState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies setting overrides in {@link OptionInstance#get()} so every reader sees the overridden
 * value. Skipped while {@link OptionsSaveState#saving} is set, so saving sees the real value.
 */
@Mixin(OptionInstance.class)
public abstract class OptionInstanceMixin {

    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private void melnetra$override(CallbackInfoReturnable<Object> cir) {
        // While options are saved the real value must be written, not the override, or the
        // override would persist to disk.
        if (OptionsSaveState.saving) return;
        var mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return;
        var fb = Fullbright.active();
        // Identity check against the gamma option instance; Fullbright takes priority over
        // MainHand when both apply.
        if (fb != null && (Object) this == mc.options.gamma()) {
            cir.setReturnValue(fb.getGamma());
            return;
        }
        var mh = MainHand.active();
        if (mh != null && (Object) this == mc.options.mainHand()) {
            cir.setReturnValue(mh.arm());
        }
    }
}
