package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.melnetra.util.OptionsSaveState;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Options.class)
public abstract class OptionsMixin {
    /**
     * Marks the whole save, so OptionInstanceMixin hands out the real values and the overridden
     * gamma and arm are not written to the options file.
     */
    @WrapMethod(method = "save")
    private void melnetra$save(Operation<Void> original) {
        // A plain static flag: it is set for the whole save and cleared in finally, so a save that
        // throws still leaves it false.
        OptionsSaveState.saving = true;
        try {
            original.call();
        } finally {
            OptionsSaveState.saving = false;
        }
    }
}
