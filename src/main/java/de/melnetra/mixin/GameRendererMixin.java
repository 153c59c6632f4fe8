package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.melnetra.modules.render.Zoom;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * useFovSetting is getFov's own argument.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Zoom: runs on the field of view getFov returns. Only the world's view is zoomed; the hand is
     * drawn with useFovSetting false and keeps its field of view.
     */
    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float melnetra$zoom(float fov, @Local(argsOnly = true) boolean useFovSetting) {
        // Only calls made with the player's FOV setting reach Zoom.modifyFov; any call with false
        // returns the field of view untouched.
        return useFovSetting ? Zoom.modifyFov(fov) : fov;
    }
}
