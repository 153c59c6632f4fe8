package de.melnetra.mixin;

import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the row swap of vanilla selection lists so rows can be reordered without replacing
 * the entries.
 */
@Mixin(AbstractSelectionList.class)
public interface AbstractSelectionListAccessor {
    /**
     * Binds to the list's own swap method by name.
     */
    @Invoker("swap")
    void melnetra$swap(int index1, int index2);
}
