/*
 * Replaces vanilla title screens with EyTitleScreen when the customMainMenu setting is on, at two
 * points in setScreen: the screen argument on entry, and any TitleScreen constructed inside the
 * method. Both points use the same check, so a change to the setting applies from the next screen
 * change.
 */
package de.melnetra.mixin;

import de.melnetra.MelneTra;
import de.melnetra.gui.vanilla.EyTitleScreen;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Gui.class)
public abstract class GuiMixin {
    /**
     * Returns false while the MelneTra instance is not available, so screens shown that early stay
     * vanilla.
     */
    private static boolean melnetra$useCustomTitle() {
        MelneTra client = MelneTra.getOrNull();
        return client != null && client.settings().customMainMenu.isEnabled();
    }

    /** A requested vanilla title screen is replaced with the MelneTra one before it is used. */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen melnetra$replaceTitle(Screen screen) {
        // The exact class comparison leaves subclasses of TitleScreen alone; only a plain vanilla
        // title screen is replaced.
        if (screen != null && screen.getClass() == TitleScreen.class && melnetra$useCustomTitle())
            return new EyTitleScreen();
        return screen;
    }

    /** Title screens created inside setScreen itself are replaced as well. */
    @Redirect(method = "setScreen", at = @At(value = "NEW", target = "()Lnet/minecraft/client/gui/screens/TitleScreen;"))
    private TitleScreen melnetra$newTitle() {
        // The redirect replaces the constructor call entirely, so it must still build a vanilla
        // TitleScreen when the setting is off.
        return melnetra$useCustomTitle() ? new EyTitleScreen() : new TitleScreen();
    }
}
