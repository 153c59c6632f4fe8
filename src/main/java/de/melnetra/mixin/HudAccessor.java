/*
 * Gives read access to the HUD's private overlay message and its display timer.
 */
package de.melnetra.mixin;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Hud.class)
public interface HudAccessor {
    @Accessor("overlayMessageString") Component melnetra$overlayMessage();
    @Accessor("overlayMessageTime") int melnetra$overlayMessageTime();
}
