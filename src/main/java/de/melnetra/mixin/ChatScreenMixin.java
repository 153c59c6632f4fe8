package de.melnetra.mixin;

import de.melnetra.modules.misc.ChatFilter;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes scrolling and clicks on the chat through {@link ChatFilter}, so they act on the lines
 * the filter shows.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin extends Screen {
    /**
     * Only here so this mixin compiles as a Screen subclass; it is never called.
     */
    protected ChatScreenMixin(Component title) { super(title); }

    /** Scroll the filtered chat with the mouse wheel. */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void melnetra$scrollFilter(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        // Vanilla scrolling only runs when the filter declines the scroll.
        if (ChatFilter.mouseScrolled(mouseX, mouseY, scrollY)) cir.setReturnValue(true);
    }

    /** Clicking inside the filtered chat handles the style of the line that was hit. */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void melnetra$clickFilter(MouseButtonEvent click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Only the left and right buttons (1 and 3) are handled; any other button goes straight to
        // vanilla handling.
        if (click.button() != 1 && click.button() != 3) return;
        Style style = ChatFilter.clickedStyle(click.x(), click.y());
        // No filtered line was hit, so vanilla handles the click.
        if (style == null) return;

        // Shift with an insertion takes priority over a click event on the same style.
        if (minecraft.hasShiftDown() && style.getInsertion() != null) {
            // Shift-click inserts the component's insertion text.
            ((ChatScreen) (Object) this).insertText(style.getInsertion(), false);
            cir.setReturnValue(true);
        } else if (style.getClickEvent() != null) {
            defaultHandleGameClickEvent(style.getClickEvent(), minecraft, this);
            // When the style has neither an insertion nor a click event, vanilla still receives
            // the click.
            cir.setReturnValue(true);
        }
    }
}
