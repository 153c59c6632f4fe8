package de.melnetra.modules.misc;

import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.screens.HudEditorScreen;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.settings.StringSetting;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Pulls chat messages with certain words out of the normal chat: matching
 * messages land in the {@link FilterChat "Filtered Chat" HUD window} and,
 * optionally, no longer show up in the regular chat.
 */
public class ChatFilter extends de.melnetra.modules.Module {

    /** Filtered messages kept at most. */
    private static final int MAX_MESSAGES = 100;

    /**
     * Height of one text line; the header height is added on top of the TEXT_X padding wherever the
     * header shows.
     */
    private static final int LINE_H = 9;
    private static final int HEADER_H = 12;
    /** Inner padding of the window; also the x position of the text. */
    private static final int TEXT_X = 4;
    /** A message fades after 10 seconds ... */
    private static final long SHOW_MS = 10_000;
    /** ... over one second. */
    private static final long FADE_MS = 1_000;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Set by the constructor so the static chat hooks can reach the module; while it is null they
     * do nothing.
     */
    private static @Nullable ChatFilter instance;

    private final StringSetting keywords = add(new StringSetting(
            "Keywords", "Comma separated, e.g. \"[Party], [Team], bought\"", "", 256));
    private final ModeSetting match = add(new ModeSetting("Match", "How the keywords are compared with the message",
            "Contains", "Contains", "Starts with", "Whole word", "Regex"));
    private final BooleanSetting caseSensitive = add(new BooleanSetting("Case Sensitive",
            "Upper and lower case must match", false));
    private final BooleanSetting hideInChat = add(new BooleanSetting("Hide In Main Chat",
            "Filtered messages only show in the separate chat", true));
    private final BooleanSetting sound = add(new BooleanSetting("Sound",
            "Play a sound for every filtered message", false));

    private record Entry(Component content, long time, String clock) {}

    /**
     * Newest-first: new entries go in at the front and the oldest are dropped from the back.
     */
    private final Deque<Entry> messages = new ArrayDeque<>();
    private final FilterChat window = hud(new FilterChat());

    /** Lines the chat is scrolled up (0 = newest at the bottom edge). */
    private int scroll;

    /**
     * Inputs of the last parse; parse() skips work while all three match the current settings.
     */
    private String parsedFrom;
    private String parsedMode;
    private boolean parsedCase;
    private List<String> words = List.of();
    private @Nullable Pattern pattern;

    public ChatFilter() {
        super("Chat Filter", "Moves chat messages with certain words into a separate chat", Category.MISC);
        // Only one instance is reachable; a later constructed ChatFilter replaces it.
        instance = this;
        // Leaving the chat resets the view to the newest messages
        on(Events.ClientTick.class, e -> {
            if (!(mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen)) {
                scroll = 0;
            }
        });
    }

    /**
     * Stores a matching chat message in the filtered chat: returns whether the
     * message gets hidden in the main chat.
     */
    public static boolean onMessage(Component content) {
        ChatFilter m = instance;
        if (m == null || !m.isEnabled() || !m.matches(content)) {
            return false;
        }
        // The time drives fading; the HH:mm clock is stored for the optional timestamp prefix.
        // Wrapped only while scrolled, where the new message's lines are counted.
        int lines = m.scroll > 0 ? m.window.wrapped(false).size() : 0;
        m.messages.addFirst(new Entry(content, System.currentTimeMillis(), LocalTime.now().format(TIME)));
        // Stay where you scrolled to, the rest drifts out of view: moved by the new message's
        // wrapped lines, timestamp included, counted before older ones drop out.
        if (m.scroll > 0) {
            m.scroll += m.window.wrapped(false).size() - lines;
        }
        while (m.messages.size() > MAX_MESSAGES) {
            m.messages.removeLast();
        }
        if (m.sound.isEnabled()) {
            SoundUtil.play(() -> SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.35f));
        }
        // A false result leaves the message in the main chat even when it was stored here.
        return m.hideInChat.isEnabled();
    }

    /** Clears the filtered messages and the scroll position. */
    public static void onClear() {
        if (instance == null) {
            return;
        }
        instance.messages.clear();
        instance.scroll = 0;
    }

    private boolean matches(Component content) {
        parse();
        // Matching runs on plain text, so formatting codes never split or match a keyword.
        String text = ChatFormatting.stripFormatting(content.getString());
        if (text == null || text.isEmpty()) {
            return false;
        }
        // In Regex mode words stays empty, so an invalid or blank pattern matches nothing.
        if (pattern != null) {
            return pattern.matcher(text).find();
        }
        if (words.isEmpty()) {
            return false;
        }
        String t = caseSensitive.isEnabled() ? text : text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            // "Contains" and any unknown mode fall through to the substring test.
            switch (match.get()) {
                case "Starts with":
                    if (t.startsWith(w)) return true;
                    break;
                case "Whole word":
                    if (wholeWord(t, w)) return true;
                    break;
                default:
                    if (t.contains(w)) return true;
                    break;
            }
        }
        return false;
    }

    private static boolean wholeWord(String text, String word) {
        // Keeps searching after a hit with bad edges, so "cat" in "concat cat" still matches the
        // second occurrence.
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
            // A word counts as whole when neighbours are not letters or digits, or it sits at a
            // text edge; so "[Party]" matches before a space.
            boolean startOk = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
            int end = i + word.length();
            boolean endOk = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (startOk && endOk) {
                return true;
            }
        }
        return false;
    }

    /** Re-splits the keyword field whenever the field or a match option changes. */
    private void parse() {
        String raw = keywords.get();
        if (raw.equals(parsedFrom) && match.get().equals(parsedMode) && caseSensitive.isEnabled() == parsedCase) {
            return;
        }
        parsedFrom = raw;
        parsedMode = match.get();
        parsedCase = caseSensitive.isEnabled();
        pattern = null;
        words = List.of();

        // In Regex mode the whole field is one pattern and commas are not split.
        if (match.is("Regex")) {
            if (raw.isBlank()) {
                return;
            }
            try {
                // Case-insensitive mode also uses UNICODE_CASE so non-ASCII letters fold too.
                pattern = Pattern.compile(raw, parsedCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } catch (PatternSyntaxException e) {
                // half-typed pattern while configuring: just match nothing
                pattern = null;
            }
            return;
        }
        // Example: " [Party], ,bought " gives ["[party]", "bought"] when not case sensitive; blank
        // entries are dropped.
        words = Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> parsedCase ? s : s.toLowerCase(Locale.ROOT))
                .toList();
    }

    private static boolean chatOpen() {
        return mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen;
    }

    /** Whether the point is inside the chat window while it is open. */
    private static boolean hovered(double mx, double my) {
        ChatFilter m = instance;
        if (m == null || !m.isEnabled() || !m.window.isActive() || !chatOpen()) {
            return false;
        }
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int x = m.window.getX(sw);
        int y = m.window.getY(sh);
        // Uses the scaled size, matching the area the element covers on screen.
        return mx >= x && my >= y && mx < x + m.window.getScaledWidth() && my < y + m.window.getScaledHeight();
    }

    /**
     * Mouse wheel over the window scrolls its message list:
     * shift for single lines, plain wheel for seven at once.
     */
    public static boolean mouseScrolled(double mx, double my, double amount) {
        if (!hovered(mx, my)) {
            return false;
        }
        ChatFilter m = instance;
        // Example: wheel up with shift gives +1, without gives +7; amount 0 gives no step.
        int step = (int) Math.signum(amount) * (mc.hasShiftDown() ? 1 : 7);
        int total = m.window.wrapped(false).size();
        // Clamped to 0..(wrapped lines - visible lines), so the oldest line can at most reach the
        // top row.
        m.scroll = Math.max(0, Math.min(m.scroll + step, Math.max(0, total - m.window.lines.getInt())));
        return true;
    }

    /**
     * The component style below the cursor. {@code null} when the point is
     * not on the open window.
     */
    public static @Nullable Style clickedStyle(double mx, double my) {
        if (!hovered(mx, my)) {
            return null;
        }
        FilterChat w = instance.window;
        // Row y values are relative to the window, so the mouse is made relative to the window
        // origin first.
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        float s = w.scale.getFloat();
        // The element renders scaled: the mouse position divides by the scale
        int lx = (int) ((mx - w.getX(sw)) / s);
        int ly = (int) ((my - w.getY(sh)) / s);
        ActiveTextCollector.ClickableStyleFinder finder =
                new ActiveTextCollector.ClickableStyleFinder(RenderUtil.font(), lx, ly);
        for (Row row : w.rows(false)) {
            finder.accept(TextAlignment.LEFT, TEXT_X, row.y, row.text);
        }
        return finder.result();
    }

    /** One rendered line: wrapped text, y relative to the window top. */
    private record Row(FormattedCharSequence text, int y, float alpha) {}

    /** Draws the filtered messages in a (movable) window. */
    private final class FilterChat extends HUDElement {

        private final NumberSetting width = setting(new NumberSetting(
                "Width", "Width of the chat window", 220, 100, 400, 10).suffix("px"));
        private final NumberSetting lines = setting(new NumberSetting(
                "Lines", "Number of lines shown at most", 8, 3, 20, 1));
        private final BooleanSetting fade = setting(new BooleanSetting("Fade Out",
                "Messages disappear after 10 seconds unless the chat is open", true));
        private final BooleanSetting header = setting(new BooleanSetting("Header",
                "Title line above the messages while the chat is open", true));
        private final BooleanSetting timestamps = setting(new BooleanSetting("Timestamps",
                "Show the time in front of every message", false));

        /** Word-wrapped lines, newest-first; rebuilt on change only. */
        private final List<FormattedCharSequence> cache = new ArrayList<>();
        private final List<Long> cacheTimes = new ArrayList<>();
        private int cacheKey;
        private Deque<Entry> samplesCache;

        FilterChat() {
            super("chat_filter", "Filtered Chat", 1.0, 0.6);
            // Text color and shadow come from the messages themselves: hide those settings
            textColor.visibleWhen(() -> false);
            textShadow.visibleWhen(() -> false);
        }

        /** Messages word-wrapped for the width, newest-first, timestamp included. */
        List<FormattedCharSequence> wrapped(boolean preview) {
            Deque<Entry> source = messages.isEmpty() && preview ? samples() : messages;
            // The key combines the identity of the newest entry, the count, the width and the
            // timestamp flag. A changed newest entry or count triggers a rebuild; different states
            // can in rare cases share a key.
            int key = System.identityHashCode(source.peekFirst()) * 31 + source.size();
            key = key * 31 + width.getInt() * 2 + (timestamps.isEnabled() ? 1 : 0);
            // The emptiness check forces a rebuild when the key matches but the cache and the
            // source disagree on being empty.
            if (key != cacheKey || cache.isEmpty() != source.isEmpty()) {
                cacheKey = key;
                cache.clear();
                cacheTimes.clear();
                // Lines wrap to the width minus the padding on both sides; e.g. width 220 leaves
                // 212.
                int room = width.getInt() - 2 * TEXT_X;
                for (Entry e : source) {
                    Component c = e.content;
                    if (timestamps.isEnabled()) {
                        c = Component.literal("[" + e.clock + "] ")
                                .withStyle(ChatFormatting.DARK_GRAY)
                                .append(c);
                    }
                    List<FormattedCharSequence> split =
                            ComponentRenderUtils.wrapComponents(c, room, RenderUtil.font());
                    // Reversed so the cache stays newest-first line by line
                    for (int i = split.size() - 1; i >= 0; i--) {
                        cache.add(split.get(i));
                        cacheTimes.add(e.time);
                    }
                }
            }
            return cache;
        }

        private Deque<Entry> samples() {
            // Samples are built once, so their clock shows the time of the first preview.
            if (samplesCache == null) {
                long now = System.currentTimeMillis();
                String clock = LocalTime.now().format(TIME);
                samplesCache = new ArrayDeque<>();
                samplesCache.add(new Entry(Component.literal("[Party] ")
                        .withStyle(ChatFormatting.BLUE)
                        .append(Component.literal("Steve: ready?").withStyle(ChatFormatting.WHITE)), now, clock));
                samplesCache.add(new Entry(Component.literal("Filtered messages show up here")
                        .withStyle(ChatFormatting.GRAY), now, clock));
            }
            return samplesCache;
        }

        private boolean showHeader(boolean preview) {
            return header.isEnabled() && (preview || chatOpen());
        }

        /**
         * The lines to render this frame, top to bottom, with scrolling,
         * fading and per-line alpha. The preview shows sample lines while
         * there are no messages.
         */
        List<Row> rows(boolean preview) {
            List<FormattedCharSequence> all = wrapped(preview);
            boolean open = preview || chatOpen();
            long now = System.currentTimeMillis();
            // Scroll is only applied while open; closed, the newest lines always show. The clamp
            // keeps at least one line reachable.
            int from = open ? Math.min(scroll, Math.max(0, all.size() - 1)) : 0;
            int to = Math.min(all.size(), from + lines.getInt());

            List<Row> rows = new ArrayList<>();
            // Walks from older to newer so rows come out top to bottom.
            for (int i = to - 1; i >= from; i--) {
                float alpha = 1f;
                if (!open && fade.isEnabled()) {
                    // Sample lines have no stored times; with no messages their age is taken as 0.
                    long age = now - (messages.isEmpty() ? now : cacheTimes.get(i));
                    if (age >= SHOW_MS) {
                        continue;
                    }
                    // Example: age 9500 ms gives alpha (10000 - 9500) / 1000 = 0.5; under 9000 ms
                    // it is capped at 1.
                    alpha = Math.min(1f, (SHOW_MS - age) / (float) FADE_MS);
                }
                rows.add(new Row(all.get(i), 0, alpha));
            }

            // Bottom-aligned while the chat is open: newest ends right above
            // the window bottom edge
            int y = TEXT_X + (showHeader(preview) ? HEADER_H : 0) + (open ? (lines.getInt() - rows.size()) * LINE_H : 0);
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                rows.set(i, new Row(r.text, y + i * LINE_H, r.alpha));
            }
            return rows;
        }

        @Override
        public boolean hasContent() {
            // Open chat always shows the (empty) window with its header;
            // before that, only while something fades on screen.
            return chatOpen() || !rows(false).isEmpty();
        }

        @Override
        public int getWidth() {
            return width.getInt();
        }

        @Override
        public int getHeight() {
            boolean preview = mc.gui.screen() instanceof HudEditorScreen;
            // Open or in the editor the height fits all configured lines; otherwise it shrinks to
            // the visible rows, with at least one line.
            int n = chatOpen() || preview ? lines.getInt() : rows(false).size();
            return 2 * TEXT_X + (showHeader(preview) ? HEADER_H : 0) + Math.max(1, n) * LINE_H - 1;
        }

        @Override
        protected boolean drawsOwnBackground() {
            return true;
        }

        @Override
        protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
            List<Row> rows = rows(preview);
            boolean open = preview || chatOpen();
            // Closed, the frame fades with the most visible row, so it vanishes together with the
            // last message.
            float boxAlpha = open ? 1f : (float) rows.stream().mapToDouble(Row::alpha).max().orElse(0);
            int w = getWidth();
            int h = getHeight();
            int radius = rounded.isEnabled() ? 4 : 0;
            if (dropShadow.isEnabled()) {
                RenderUtil.shadow(g, 0, 0, w, h, radius, 4, boxAlpha);
            }
            if (background.isEnabled()) {
                RenderUtil.roundedRect(g, 0, 0, w, h, radius, ColorUtil.fade(backgroundColor.getColor(), boxAlpha));
            }
            if (border.isEnabled()) {
                RenderUtil.roundedOutline(g, 0, 0, w, h, radius, ColorUtil.fade(borderColor.getColor(), boxAlpha));
            }

            if (showHeader(preview)) {
                g.text(RenderUtil.font(), "Filtered Chat", TEXT_X, TEXT_X, labelColor(), true);
                int total = messages.size();
                if (total > 0) {
                    String count = String.valueOf(total);
                    g.text(RenderUtil.font(), count, w - TEXT_X - RenderUtil.width(count), TEXT_X, 0xFF808080, true);
                }
                g.fill(TEXT_X, HEADER_H + 1, w - TEXT_X, HEADER_H + 2, ColorUtil.withAlpha(labelColor(), 90));
            }

            // Hover tooltips and cursor changes only while the real chat is open.
            ActiveTextCollector out = g.textRenderer(open && !preview
                    ? GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_AND_CURSOR
                    : GuiGraphicsExtractor.HoveredTextEffects.NONE);
            ActiveTextCollector.Parameters params = out.defaultParameters();
            for (Row row : rows) {
                out.accept(TextAlignment.LEFT, TEXT_X, row.y, params.withOpacity(row.alpha), row.text);
            }

            // Scrollbar while the chat is open and the buffer has more lines
            int total = wrapped(preview).size();
            if (open && total > lines.getInt()) {
                int top = TEXT_X + (showHeader(preview) ? HEADER_H : 0);
                int trackH = h - top - TEXT_X;
                int barH = Math.max(6, trackH * lines.getInt() / total);
                int maxScroll = total - lines.getInt();
                // Scroll 0 puts the bar at the bottom, maximum scroll at the top; maxScroll is at
                // least 1 here, since total exceeds the lines.
                int barY = top + (trackH - barH) * (maxScroll - Math.min(scroll, maxScroll)) / maxScroll;
                g.fill(w - 2, barY, w - 1, barY + barH, ColorUtil.withAlpha(labelColor(), 170));
            }
        }
    }
}
