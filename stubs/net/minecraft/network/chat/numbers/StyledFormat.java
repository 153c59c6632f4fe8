// Stand-in for the game's styled score format (stubs/): only what MelneTra uses.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** The number as plain digits in the given style. */
public record StyledFormat(Style style) implements NumberFormat {
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(Style.EMPTY.applyFormat(ChatFormatting.RED));

    @Override
    public MutableComponent format(int number) {
        return Component.literal(String.valueOf(number)).withStyle(style);
    }
}
