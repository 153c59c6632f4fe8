package de.melnetra.gui.vanilla;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.util.ColorUtil;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Matrix digital-rain for the menu. Columns of glyphs fall on a fixed grid and are
 * drawn with the text renderer; the simulation advances by real elapsed time. */
public final class MatrixRain {
    private static final String[] GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ$#@%&*+=<>?"
            .chars().mapToObj(c -> String.valueOf((char) c)).toArray(String[]::new);
    private static final int CELL = 10;
    private static final int TRAIL_ALPHA = 110;
    private static final int HEAD_ALPHA = 190;

    private final Random random = new Random();
    private int cols;
    private int rows;
    private float[] heads;
    private float[] speeds;
    private int[] lengths;
    private int[][] glyphs;
    private long lastNanos;
    private float mutateBudget;

    /** Draws the rain over the whole screen in physical pixels. When
     * {@code clearHalfWidth} is positive, columns near the horizontal centre are
     * dimmed (down to 8%) so the rain fades out around the button column. */
    public void render(GuiGraphicsExtractor g, int width, int height, int clearHalfWidth) {
        // The grid follows the physical size, so the rain fills the frame at any
        // GUI scale.
        int newCols = Math.max(1, (width + CELL - 1) / CELL);
        int newRows = Math.max(1, (height + CELL - 1) / CELL);
        // Any size change rebuilds every column and glyph.
        if (newCols != cols || newRows != rows) reset(newCols, newRows);

        long now = System.nanoTime();
        // The first frame advances nothing. A stall is capped at 0.1 s so the columns do not jump.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        update(dt);

        int accent = Theme.accent();
        // The head is 75% of the way from the accent to white.
        int headColor = ColorUtil.lerp(accent, 0xFFFFFFFF, 0.75f);
        for (int c = 0; c < cols; c++) {
            int head = (int) heads[c];
            int length = lengths[c];
            int x = c * CELL; // screen x
            float fade = 1f;
            if (clearHalfWidth > 0) {
                // Distance beyond the clear zone, measured at the cell centre. Columns inside the
                // zone clamp to 8% and reach full strength 40 px past it.
                float distance = Math.abs(x + CELL / 2f - width / 2f) - clearHalfWidth;
                fade = Math.max(0.08f, Math.min(1f, distance / 40f));
            }
            for (int i = 0; i < length; i++) {
                int row = head - i;
                // Later trail cells sit further up, so once one is above the top the rest are too.
                if (row < 0) break;
                if (row >= rows) continue;
                String glyph = GLYPHS[glyphs[c][row]];
                int color = i == 0
                        ? ColorUtil.withAlpha(headColor, Math.round(HEAD_ALPHA * fade))
                        : ColorUtil.withAlpha(accent, Math.round(TRAIL_ALPHA * fade * (1f - (float) i / length)));
                // Cells whose alpha rounds below 4 are skipped.
                if (color >>> 24 < 4) continue;
                RenderUtil.text(g, glyph, x + (CELL - RenderUtil.width(glyph)) / 2, row * CELL + 1, color, false);
            }
        }
    }

    private void reset(int newCols, int newRows) {
        cols = newCols;
        rows = newRows;
        heads = new float[cols];
        speeds = new float[cols];
        lengths = new int[cols];
        glyphs = new int[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) glyphs[c][r] = random.nextInt(GLYPHS.length);
            respawn(c);
            // Start positions spread over 0 to rows + length, so the columns are out of step from
            // the first frame.
            heads[c] = random.nextFloat() * (rows + lengths[c]); // desynchronise the start
        }
    }

    private void respawn(int c) {
        speeds[c] = 5f + random.nextFloat() * 11f; // rows per second
        // Length runs from 6 up to 6 + min(22, rows/2) - 1. With 48 rows that is 6 to 27. The
        // max(1) keeps the nextInt bound positive on tiny grids.
        lengths[c] = 6 + random.nextInt(Math.max(1, Math.min(22, rows / 2)));
        heads[c] = -random.nextInt(Math.max(1, rows)); // above the screen
    }

    private void update(float dt) {
        for (int c = 0; c < cols; c++) {
            heads[c] += speeds[c] * dt;
            // A column respawns only once its tail has left the bottom.
            if (heads[c] - lengths[c] > rows) respawn(c);
        }
        // The budget keeps the leftover fraction, so swaps still happen at low frame times.
        mutateBudget += dt * cols * 3f; // ~3 glyph swaps per column per second
        while (mutateBudget >= 1f) {
            mutateBudget -= 1f;
            glyphs[random.nextInt(cols)][random.nextInt(rows)] = random.nextInt(GLYPHS.length);
        }
    }
}
