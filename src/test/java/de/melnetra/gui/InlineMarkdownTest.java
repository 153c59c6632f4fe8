package de.melnetra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.melnetra.gui.InlineMarkdown.Span;

import java.util.List;

import org.junit.jupiter.api.Test;

class InlineMarkdownTest {

    private static Span plain(String text) {
        // Every style flag is off and the last field is null. italic() differs only in the second
        // flag.
        return new Span(text, false, false, false, false, null);
    }

    private static Span italic(String text) {
        return new Span(text, false, true, false, false, null);
    }

    /** An underscore that the closing rule refuses (a letter follows it) does not open italic. */
    @Test
    void underscoreWithoutAValidCloserStaysLiteral() {
        // The second underscore has "b" right after it, so it cannot close. The first underscore
        // then stays literal as well.
        assertEquals(List.of(plain("_a_b")), InlineMarkdown.parse("_a_b"));
        assertEquals(List.of(plain("see _snake_case")), InlineMarkdown.parse("see _snake_case"));
        // A closer that the closing rule accepts still makes italic text.
        assertEquals(List.of(italic("a"), plain(" b")), InlineMarkdown.parse("_a_ b"));
        // The inner underscore is refused as a closer because a letter follows it. The last one
        // closes, so the whole word is italic.
        assertEquals(List.of(italic("snake_case")), InlineMarkdown.parse("_snake_case_"));
    }
}
