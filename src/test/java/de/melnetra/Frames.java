package de.melnetra;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import standin.Host;

/**
 * Test support: ticking the host until something holds, and finding and clicking the texts its
 * frames draw. A text matches when it is exactly the given text; a click lands one pixel in from
 * the top left of the drawn text.
 */
public final class Frames {
    private static final int LEFT = 1;

    private Frames() {
    }

    /** Ticks the host every 10 ms until {@code done} holds; fails after 10 s. */
    public static void until(Host host, BooleanSupplier done) throws InterruptedException {
        until(host, 10_000, 10, done);
    }

    /** Ticks the host every {@code pauseMillis} until {@code done} holds; fails after {@code timeoutMillis}. */
    public static void until(Host host, long timeoutMillis, long pauseMillis, BooleanSupplier done)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            // done is checked before the deadline, so a condition that holds passes even late. The
            // message is a supplier, so the extra frame it renders is only drawn on failure.
            assertTrue(System.currentTimeMillis() < deadline, () -> "timed out; the frame draws " + texts(host));
            host.tick();
            // The pause comes after the tick, so each check follows at least one tick and one
            // pause.
            Thread.sleep(pauseMillis);
        }
    }

    /** The texts a new frame draws, in drawing order. */
    public static List<String> texts(Host host) {
        // Every call renders a new frame; to query one frame several times, keep its list and use
        // the list overloads.
        return host.render().stream().map(DrawnText::text).toList();
    }

    /** Whether a new frame draws this text. */
    public static boolean isDrawn(Host host, String text) {
        // Exact, case-sensitive match; a text that only contains this one does not count.
        return host.render().stream().anyMatch(t -> t.text().equals(text));
    }

    /** The first place this text is drawn in the frame, or null. */
    public static DrawnText first(List<DrawnText> frame, String text) {
        // Null instead of failing, so a caller can check that a text is absent; find is the
        // variant that fails.
        return frame.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    /** The first place this text is drawn in the frame; fails when it is not drawn. */
    public static DrawnText find(List<DrawnText> frame, String text) {
        DrawnText found = first(frame, text);
        assertNotNull(found, "\"" + text + "\" is not drawn");
        return found;
    }

    /** The first place this text is drawn in a new frame; fails when it is not drawn. */
    public static DrawnText find(Host host, String text) {
        return find(host.render(), text);
    }

    /** A left click on the first place this text is drawn in a new frame. */
    public static void click(Host host, String text) {
        click(host, text, LEFT);
    }

    public static void click(Host host, String text, int button) {
        click(host, find(host, text), button);
    }

    public static void click(Host host, DrawnText t, int button) {
        assertNotNull(t, "the text to click is not drawn");
        host.click(t.x() + 1, t.y() + 1, button);
    }

    /** Whether a notification with this message is drawn (a card cuts a long message short). */
    public static boolean notified(Host host, String message) {
        // Matches any drawn text over 12 chars that begins the message, so a cut card counts:
        // "Profile saved as defa" matches "Profile saved as default". Texts of 12 chars or fewer
        // never match, so a message shorter than 13 chars is never found.
        return host.render().stream().anyMatch(t -> t.text().length() > 12 && message.startsWith(t.text()));
    }
}
