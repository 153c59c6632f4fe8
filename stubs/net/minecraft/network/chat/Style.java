// Stand-in for the game's text style (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Text attributes; null means "not set here" (inherited from the parent component). color is 0xRRGGBB. */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    ClickEvent clickEvent, String insertion, FontDescription font) {

    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, insertion, font);
    }

    public String getInsertion() {
        return insertion;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** This style with every attribute it leaves unset taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                clickEvent != null ? clickEvent : parent.clickEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    /**
     * This only ever changes the colour, unlike the game, where non-colour formats such as bold
     * set their own flag and RESET gives the empty style.
     */
    public Style applyFormat(ChatFormatting format) {
        return withColor(format.getColor());
    }
}
