/*
 * Changes the player tab list in three places when the matching modules are active. The ping
 * column width can grow to fit TabPing's numeric text, the ping icon can be replaced by TabPing's
 * own drawing, and display names of players with a badge get a prefix. With TabPing inactive and
 * no badge, vanilla output is unchanged.
 */
package de.melnetra.mixin;

import de.melnetra.backend.Badge;
import de.melnetra.modules.render.TabPing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Numeric tab ping column and name badges in the player tab list. */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {

    /**
     * Changes every integer literal 13 in extractRenderState; Math.max keeps the column from ever
     * shrinking below the vanilla width.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = 13))
    private int melnetra$pingColumnWidth(int original) {
        TabPing tp = TabPing.active();
        // Width is measured with the current client font, so it follows the text TabPing will
        // draw.
        return tp == null ? original : Math.max(original, tp.columnWidth(Minecraft.getInstance().font));
    }

    @Inject(method = "extractPingIcon", at = @At("HEAD"), cancellable = true)
    private void melnetra$numericPing(GuiGraphicsExtractor graphics, int width, int x, int y,
                                      PlayerInfo info, CallbackInfo ci) {
        TabPing tp = TabPing.active();
        // The icon is only skipped when render returns true, so TabPing can fall back to the
        // vanilla icon per player.
        if (tp != null && tp.render(graphics, Minecraft.getInstance().font, width, x, y, info)) ci.cancel();
    }

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void melnetra$badge(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        // Runs at RETURN so the prefix wraps the final name, including any team formatting vanilla
        // applied.
        if (Badge.shows(info.getProfile().id())) {
            cir.setReturnValue(Badge.prefix(info.getProfile().id(), cir.getReturnValue()));
        }
    }
}
