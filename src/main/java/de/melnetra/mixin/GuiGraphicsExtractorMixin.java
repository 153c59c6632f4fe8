package de.melnetra.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import de.melnetra.gui.vanilla.VanillaSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Custom Menus: the game's GUI sprite and texture blits go through {@link VanillaSkin}. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsExtractorMixin {
    /** Whole sprites with a tint colour, which widgets blit (the blit without colour passes white on to it). */
    @Inject(method = "blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void melnetra$sprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color,
                                 CallbackInfo ci) {
        // A sprite the skin drew is not blitted again.
        if (VanillaSkin.enabled() && VanillaSkin.sprite((GuiGraphicsExtractor) (Object) this, sprite, x, y, width, height, color))
            ci.cancel();
    }

    /** Textures blitted in one piece, as the menu backgrounds, tab header and separators are. */
    @Inject(method = "blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void melnetra$texture(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                                  int height, int textureWidth, int textureHeight, CallbackInfo ci) {
        // enabled() is checked first, so with the skin off the skin's texture method is never
        // called, and a false result from it lets the vanilla blit run unchanged. The pipeline, u,
        // v and texture size are not passed on: the skin gets only the texture and the target
        // rectangle.
        if (VanillaSkin.enabled() && VanillaSkin.texture((GuiGraphicsExtractor) (Object) this, texture, x, y, width, height))
            ci.cancel();
    }
}
