// Stand-in for the game's styled character sequence (stubs/): only what MelneTra and the stand-in need.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** Styled text in display order, walked code point by code point. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds every code point to the sink; false if the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codepoint = text.codePointAt(i);
                if (!sink.accept(i, style, codepoint)) {
                    return false;
                }
                i += Character.charCount(codepoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
