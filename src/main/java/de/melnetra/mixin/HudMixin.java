package de.melnetra.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.melnetra.gui.vanilla.VanillaSkin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Hud.class)
public abstract class HudMixin {
    /** Custom Menus restyles menus only: the in-game HUD keeps the vanilla look of the sprites it draws. */
    @WrapMethod(method = "extractRenderState")
    private void melnetra$unskinned(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, Operation<Void> original) {
        // original.call runs inside runUnskinned's callback, so whatever that method sets up for
        // unskinned drawing holds for the whole HUD extraction.
        VanillaSkin.runUnskinned(() -> original.call(graphics, deltaTracker));
    }
}
