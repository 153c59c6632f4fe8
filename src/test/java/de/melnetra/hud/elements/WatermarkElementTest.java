package de.melnetra.hud.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

class WatermarkElementTest {

    /**
     * A font with glyphs of different widths, as the game's font has. The stand-in font gives every
     * glyph 6 px, and both names have 8 letters, so it cannot tell them apart.
     */
    private static final class ProportionalFont extends Font {
        @Override
        public int width(String text) {
            // Each glyph is 2, 4 or 6 px wide; "Hi!" measures 6 + 2 + 2 = 10.
            return text.codePoints().map(c -> "il.,:;!|'".indexOf(c) >= 0 ? 2 : "tI[] ".indexOf(c) >= 0 ? 4 : 6).sum();
        }
    }

    /** Gap between the right end of the drawn text and the right edge of the box. */
    private static int rightMargin(WatermarkElement watermark) {
        // A 640 x 360 frame that records each drawn text with its position.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        watermark.renderContent(g, false);
        assertFalse(g.texts.isEmpty());
        Font font = Minecraft.getInstance().font;
        // With several texts the one reaching furthest right counts.
        int right = g.texts.stream().mapToInt(t -> t.x() + font.width(t.text())).max().orElseThrow();
        return watermark.getWidth() - right;
    }

    /** getWidth measures what renderContent draws, so the box ends the same way after the text whatever the glyph widths. */
    @Test
    void widthFollowsTheDrawnText() {
        Minecraft mc = Minecraft.getInstance();
        WatermarkElement watermark = new WatermarkElement();
        // The margin under the default font is the reference both later checks must match.
        int fixedMargin = rightMargin(watermark);

        mc.font = new ProportionalFont();
        assertEquals(fixedMargin, rightMargin(watermark));
        // Without the version the text is shorter, yet the margin must stay the same.
        watermark.showVersion.set(false);
        assertEquals(fixedMargin, rightMargin(watermark));
    }
}
