// Stand-in for the game's font (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every code point is 6 px wide, lines are 9 px high. */
public class Font {
    static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Formatting codes count as characters here; the game's width skips them.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /**
     * Wraps the text into lines no wider than maxWidth, breaking at line breaks and else at the
     * last space that fits (the space is dropped); a word wider than a line is cut. Styles are kept.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> codepoints = new ArrayList<>();
        FormattedCharSequence sequence = text instanceof Component component
                ? component.getVisualOrderText() : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
        sequence.accept((position, style, codepoint) -> {
            styles.add(style);
            codepoints.add(codepoint);
            return true;
        });

        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= codepoints.size(); i++) {
            if (i == codepoints.size() || codepoints.get(i) == '\n') {
                lines.add(line(styles, codepoints, start, i));
                start = i + 1;
            } else if (i - start >= perLine) {
                int space = codepoints.subList(start, i + 1).lastIndexOf((int) ' ');
                int end = space > 0 ? start + space : i;
                lines.add(line(styles, codepoints, start, end));
                start = space > 0 ? end + 1 : end;
            }
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> codepoints, int from, int to) {
        List<Style> lineStyles = List.copyOf(styles.subList(from, to));
        List<Integer> lineCodepoints = List.copyOf(codepoints.subList(from, to));
        return sink -> {
            for (int i = 0; i < lineCodepoints.size(); i++) {
                if (!sink.accept(i, lineStyles.get(i), lineCodepoints.get(i))) return false;
            }
            return true;
        };
    }
}
