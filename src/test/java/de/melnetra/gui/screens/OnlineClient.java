package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import standin.Host;
import standin.backend.BackendServer;

/**
 * Test support: the client on the stand-in host, logged in to a stand-in backend, driven by
 * clicks on what it draws. The server's clock is set to a December day of next year, so the
 * advent calendar runs and the server's next midnight is still ahead of the client's real clock.
 */
final class OnlineClient {
    final BackendServer server;
    final Host host;
    final Backend backend;

    private OnlineClient(BackendServer server, Host host) {
        this.server = server;
        this.host = host;
        this.backend = MelneTra.get().backend();
    }

    /** December {@code day}, 12:00 UTC, of next year. */
    static Instant december(int day) {
        // Next year keeps the day ahead of the real date. withDayOfMonth throws for a day that
        // December does not have.
        return LocalDate.now(ZoneOffset.UTC).plusYears(1).withMonth(12).withDayOfMonth(day)
                .atTime(12, 0).toInstant(ZoneOffset.UTC);
    }

    /** Starts the server at {@code clock} (after {@code setup}), the client against it, and waits for the login. */
    static OnlineClient start(Path runDir, Instant clock, Consumer<BackendServer> setup) throws Exception {
        BackendServer server = new BackendServer(null).start();
        // The clock is set before setup, so data created in setup carries that time.
        server.setClock(clock);
        setup.accept(server);
        // Set before Host.start, which reads it.
        System.setProperty("melnetra.backend", server.url());
        OnlineClient client = new OnlineClient(server, Host.start(runDir));
        Backend b = client.backend;
        // Waits for every piece of data the pages draw. A positive online count shows that the
        // status has seen this client's login.
        client.tickUntil(() -> b.profile().get() != null && b.daily().get() != null && b.advent().get() != null
                && b.status().get() != null && b.status().get().onlinePlayers() > 0);
        return client;
    }

    void tickUntil(BooleanSupplier done) throws InterruptedException {
        Frames.until(host, 10_000, 5, done);
    }

    /** Ticks until the frame draws this text. */
    void waitFor(String text) throws InterruptedException {
        tickUntil(() -> drawn(text));
    }

    /** Whether the frame draws this text, alone or within a row of pieces drawn side by side. */
    boolean drawn(String text) {
        // Texts are grouped by y and joined in x order with no separator. Example: "a" at x 10 and
        // "b" at x 20 on one row match "ab". Pieces on different rows never join.
        Map<Integer, List<DrawnText>> rows = host.render().stream().collect(Collectors.groupingBy(DrawnText::y));
        return rows.values().stream().anyMatch(row -> row.stream().sorted(Comparator.comparingInt(DrawnText::x))
                .map(DrawnText::text).collect(Collectors.joining()).contains(text));
    }

    /** Whether a notification with this message is drawn (a card cuts a long message short). */
    boolean notified(String message) {
        return Frames.notified(host, message);
    }

    DrawnText find(String text) {
        // Exact match, unlike drawn, which matches within a row.
        return find(text, t -> t.text().equals(text));
    }

    DrawnText find(String what, Predicate<DrawnText> match) {
        // The first match; a missing text fails the test with the text in the message.
        DrawnText found = host.render().stream().filter(match).findFirst().orElse(null);
        assertNotNull(found, what + " is not drawn");
        return found;
    }

    /** A left click on the first place this text is drawn. */
    void click(String text) {
        click(find(text));
    }

    void click(DrawnText t) {
        // Button 1 is the left button.
        Frames.click(host, t, 1);
    }

    /** Opens the main panel with the menu key and picks a sidebar entry. */
    void openMenu(String entry) {
        // The menu key is pressed only when no screen is open; an open panel is used as it is.
        if (host.screen() == null) {
            host.key(229);
            host.release(229);
        }
        click(entry);
    }

    /** Whether the sidebar row with this label carries a dot of this colour at its right edge. */
    boolean sidebarDot(String label, int color) {
        // a frame of the open screen with its shapes (the host's render keeps only the text)
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(host.mc.window.getGuiScaledWidth(), host.mc.window.getGuiScaledHeight());
        // The mouse at -1, -1, so nothing is drawn hovered.
        host.screen().extractRenderState(g, -1, -1, 0);
        DrawnText row = g.texts.stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // The dot is a shape of that colour within 90 px right of the label's start, with its y
        // within 2 px of the row's y + 2.
        return g.shapes.stream().anyMatch(s -> s.color() == color && s.x() > row.x() && s.x() < row.x() + 90
                && Math.abs(s.y() - row.y() - 2) <= 2);
    }

    List<DrawnText> texts() {
        return host.render();
    }
}
