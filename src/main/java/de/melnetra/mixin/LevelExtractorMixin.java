package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.melnetra.modules.render.DynamicLights;

import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {
    /**
     * Dynamic Lights: raises the block light of the packed light coordinates that terrain sections
     * are built with, where a dynamic light is brighter. DynamicLights marks the sections around a
     * changed light dirty, so they are rebuilt through here.
     */
    @ModifyReturnValue(method = "getLightCoords", at = @At("RETURN"))
    private static int melnetra$dynamicLight(int coords, @Local(argsOnly = true) BlockPos pos) {
        // lightAt must stay within 0..15 to fit the 4 bits. It only raises the level: block bits
        // 0x50 (level 5) and a dynamic 12 give 0xC0, other bits unchanged.
        int dynamic = DynamicLights.lightAt(pos);
        // The block level sits in bits 4-7; the sky level in the upper half stays as it is.
        return dynamic > (coords >> 4 & 0xF) ? coords & ~0xF0 | dynamic << 4 : coords;
    }
}
