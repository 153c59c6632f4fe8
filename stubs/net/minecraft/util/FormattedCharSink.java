// Stand-in for the game's styled character sink (stubs/): only what MelneTra and the stand-in need.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Receives one code point with its style; returning false stops the walk. */
    boolean accept(int position, Style style, int codepoint);
}
