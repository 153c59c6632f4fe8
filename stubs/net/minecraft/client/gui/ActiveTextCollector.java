// Stand-in for the game's text collector (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Receives lines of styled text at positions (for drawing, or for finding what is under the mouse). */
public interface ActiveTextCollector {
    Parameters defaultParameters();

    void accept(TextAlignment alignment, int x, int y, Parameters parameters, FormattedCharSequence text);

    default void accept(TextAlignment alignment, int x, int y, FormattedCharSequence text) {
        accept(alignment, x, y, defaultParameters(), text);
    }

    record Parameters(float opacity) {
        public Parameters withOpacity(float opacity) {
            return new Parameters(opacity);
        }
    }

    /** Finds the style of the character at (x, y) among the lines it is given. */
    class ClickableStyleFinder implements ActiveTextCollector {
        private final Font font;
        private final int x;
        private final int y;
        private Style result;

        public ClickableStyleFinder(Font font, int x, int y) {
            this.font = font;
            this.x = x;
            this.y = y;
        }

        @Override
        public Parameters defaultParameters() {
            return new Parameters(1f);
        }

        @Override
        public void accept(TextAlignment alignment, int lineX, int lineY, Parameters parameters, FormattedCharSequence text) {
            if (y < lineY || y >= lineY + font.lineHeight || x < lineX) return;
            // Columns assume 6 px glyphs; the game measures each glyph's width.
            int column = (x - lineX) / Font.CHAR_WIDTH;
            int[] index = {0};
            text.accept((position, style, codepoint) -> {
                if (index[0]++ == column) {
                    result = style;
                    return false;
                }
                return true;
            });
        }

        public Style result() {
            return result;
        }
    }
}
