/*
 * Replaces the constant 60 in the game's frame-rate limit lookup with the player's own frame-rate
 * limit while the Smooth Menus setting is on, and keeps 60 otherwise.
 */
package de.melnetra.mixin;

import de.melnetra.MelneTra;

import net.minecraft.client.FramerateLimitTracker;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(FramerateLimitTracker.class)
public abstract class FramerateLimitTrackerMixin {
    /**
     * Smooth Menus: the 60 FPS cap for menus outside a world becomes the player's frame-rate
     * limit.
     */
    @ModifyConstant(method = "getFramerateLimit", constant = @Constant(intValue = 60))
    private int melnetra$menuFps(int original) {
        // With no client instance yet, the original constant is returned.
        MelneTra client = MelneTra.getOrNull();
        return client != null && client.settings().unlockMenuFps.isEnabled()
                ? Minecraft.getInstance().options.framerateLimit().get() : original;
    }
}
