/*
 * Shows a news browser: a panel with a post list and an article pane that lays out and draws the
 * selected post's markdown body. Each frame, renderScaled first calls syncList to rebuild the rows
 * when the backend hands back a different list object, then calls requestDetail to fetch the
 * selected post's body if it is still missing. The layout then picks two panes or a single pane
 * from the panel width. On a narrow panel, readingOnNarrow decides whether the list or the article
 * is shown. The input handlers rebuild the same visibility rules through twoPane, listVisible and
 * articleVisible, so clicks and scrolling reach only the parts that were drawn.
 */
package de.melnetra.gui.screens;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.InlineMarkdown;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** "What's new" post browser: a scrollable list of posts with a reading pane that renders the selected
 *  post's markdown body, loaded per slug from the backend. */
public class NewsScreen extends EyScreen {

    /**
     * The panel is min(680, vw - 24) wide, so two panes need a view width of at least 384.
     */
    private static final int TWO_PANE_MIN_WIDTH = 360;
    /** How often the selected post's detail may be requested again while it is still missing. */
    private static final long DETAIL_RETRY_MS = 5000L;
    /**
     * Uses the English locale so month abbreviations do not change with the system language.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    private final ScrollList list = new ScrollList(4);
    /**
     * The list object the rows were last built from. syncList compares it by identity, so rows are
     * rebuilt only when the backend returns a new list instance.
     */
    private List<Models.NewsItem> listSource;
    /**
     * The slug of the post being read. It can name a post that is not in the current list, in
     * which case selected() returns null.
     */
    private String selectedSlug;
    /**
     * Used only in the narrow layout: true shows the article with a back button, false shows the
     * list.
     */
    private boolean readingOnNarrow;

    private final Button close = new Button("Close", Button.Style.SECONDARY, this::onClose);
    private final Button refresh = new Button("Refresh", Button.Style.GHOST, this::refresh);
    /**
     * The back button only clears the narrow reading flag and keeps the selection, so reopening
     * the same post keeps its scroll position.
     */
    private final Button back = new Button("‹ All news", Button.Style.GHOST, () -> readingOnNarrow = false);
    private final Article article = new Article();
    /**
     * The time of the last detail request, used by requestDetail to throttle unforced retries.
     * refresh also sets it.
     */
    private long detailRequestedAt;

    public NewsScreen(Screen parent) {
        // No initial post; syncList later picks the first post.
        this(parent, null);
    }

    /** Starts on the given post, and on a narrow pane directly inside it. */
    public NewsScreen(Screen parent, String slug) {
        super("News");
        this.parent = parent;
        this.selectedSlug = slug;
        // Opening with a slug starts inside the article on a narrow panel. On a wide panel the
        // flag has no visible effect.
        this.readingOnNarrow = slug != null;
    }

    private static Backend backend() {
        return MelneTra.get().backend();
    }

    @Override
    protected void init() {
        super.init();
        Backend b = backend();
        // On open, the news is refetched only when online and the cached list is more than 60000
        // ms old, so reopening the screen quickly reuses the cache.
        if (b.getState() == Backend.State.ONLINE && b.news().isStale(60_000)) b.refreshNews();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void refresh() {
        Backend b = backend();
        b.refreshNews();
        // Also reloads the open post's body, so an edited post is refetched even when a copy is
        // already cached.
        if (selectedSlug != null) b.reloadNewsDetail(selectedSlug);
        // Stamping the time makes the per-frame requestDetail(false) wait DETAIL_RETRY_MS before
        // asking again.
        detailRequestedAt = System.currentTimeMillis();
    }

    private List<Models.NewsItem> items() {
        List<Models.NewsItem> items = backend().news().get();
        // A missing list is treated as empty, so callers never check for null.
        return items == null ? List.of() : items;
    }

    private Models.NewsItem selected() {
        // A linear search by slug. It returns null when nothing is selected or the slug is not in
        // the list.
        for (Models.NewsItem item : items()) if (item.slug().equals(selectedSlug)) return item;
        return null;
    }

    private void select(Models.NewsItem item) {
        // Scroll is reset only when switching to a different post. Clicking the post already open
        // keeps the reader's place.
        if (!item.slug().equals(selectedSlug)) {
            selectedSlug = item.slug();
            article.resetScroll();
        }
        readingOnNarrow = true;
        // Forced so that selecting a post fetches its body at once, without waiting out the
        // throttle.
        requestDetail(true);
    }

    /** Loads the selected post's detail if it is missing; unless forced, retries are throttled by
        {@link #DETAIL_RETRY_MS}. */
    private void requestDetail(boolean force) {
        // Returns at once when nothing is selected or the body is already loaded, even when
        // forced.
        if (selectedSlug == null || backend().getNewsDetail(selectedSlug) != null) return;
        long now = System.currentTimeMillis();
        // Unforced calls come from every frame. They ask again at most once per 5000 ms while the
        // body stays missing.
        if (!force && now - detailRequestedAt < DETAIL_RETRY_MS) return;
        detailRequestedAt = now;
        backend().loadNewsDetail(selectedSlug);
    }

    private void syncList() {
        List<Models.NewsItem> items = backend().news().get();
        // An identity check: an unchanged list object means the rows and selection are still
        // valid, so the per-frame cost is one comparison.
        if (items == listSource) return;
        listSource = items;
        list.clear();
        for (Models.NewsItem item : items()) list.add(new PostRow(item));
        // Keeps a valid selection across refreshes. Only when the selected slug has vanished, or
        // was never set, does it fall back to the first post, or to null for an empty list.
        if (selected() == null) {
            selectedSlug = items().isEmpty() ? null : items().getFirst().slug();
            article.resetScroll();
        }
        // Forced because the selection may have just changed to a post whose body was never
        // requested.
        requestDetail(true);
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        syncList();
        requestDetail(false);
        // The eased open progress fades the shadow and drops the panel from 10 px above its final
        // position into place.
        float o = Animation.easeOutCubic(openAnimation.get());
        int pw = Math.min(680, vw - 24);
        int ph = Math.min(420, vh - 24);
        int px = (vw - pw) / 2;
        int py = (vh - ph) / 2 + Math.round((1f - o) * 10);
        RenderUtil.shadow(g, px, py, pw, ph, 6, 10, 0.5f * o);
        RenderUtil.roundedRect(g, px, py, pw, ph, 6, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, px, py, pw, ph, 6, Theme.BORDER);
        RenderUtil.text(g, "NEWS", px + 12, py + 12, Theme.accent());
        int closeW = close.preferredWidth();
        close.setBounds(px + pw - closeW - 8, py + 8, closeW, 16);
        int refreshW = refresh.preferredWidth();
        // The Refresh button is placed to the left of Close with a 4 px gap, so its x depends on
        // Close's width.
        refresh.setBounds(close.x - refreshW - 4, py + 8, refreshW, 16);
        String subtitle = "What's new in MelneTra";
        int subX = px + 12 + RenderUtil.width("NEWS") + 6;
        // The subtitle is drawn only if it ends at least 8 px left of the Refresh button, so it is
        // dropped on narrow panels instead of overlapping.
        if (subX + RenderUtil.width(subtitle) <= refresh.x - 8) {
            RenderUtil.text(g, subtitle, subX, py + 12, Theme.TEXT_SECONDARY);
        }
        // Refresh is disabled while offline or while a news fetch is already running, which
        // prevents stacked requests.
        refresh.setEnabled(backend().getState() == Backend.State.ONLINE && !backend().news().isLoading());
        close.render(g, mx, my, delta);
        refresh.render(g, mx, my, delta);
        g.fill(px + 1, py + 31, px + pw - 1, py + 32, Theme.BORDER);
        int bodyY = py + 32;
        int bodyH = ph - 32;

        String state = stateMessage();
        // Any status message replaces the whole body, and the list and article are not laid out or
        // drawn that frame.
        if (state != null) {
            RenderUtil.centeredText(g, state, px + pw / 2, bodyY + bodyH / 2 - 4, Theme.TEXT_DIM);
            return;
        }

        boolean twoPane = pw >= TWO_PANE_MIN_WIDTH;
        if (twoPane) {
            // The list takes 34% of the panel width, capped at 180 px. For example, pw 400 gives
            // 136 px, while pw 680 gives 231, which is capped to 180.
            int listW = Math.min(180, Math.round(pw * 0.34f));
            list.setBounds(px + 8, bodyY + 8, listW, bodyH - 16);
            list.render(g, mx, my, delta);
            g.fill(px + listW + 16, bodyY, px + listW + 17, py + ph - 1, Theme.BORDER);
            article.setBounds(px + listW + 17, bodyY, pw - listW - 17, bodyH);
            article.render(g, mx, my, delta);
        } else if (readingOnNarrow && selected() != null) {
            back.setBounds(px + 8, bodyY + 6, back.preferredWidth(), 16);
            back.render(g, mx, my, delta);
            article.setBounds(px, bodyY + 22, pw, bodyH - 22);
            article.render(g, mx, my, delta);
        } else {
            list.setBounds(px + 8, bodyY + 8, pw - 16, bodyH - 16);
            list.render(g, mx, my, delta);
        }
    }

    /** The empty/offline/loading/error message for the whole body, or null when posts are available. */
    private String stateMessage() {
        Backend b = backend();
        // Checked before the item list, so turning services off hides even cached posts.
        if (b.getState() == Backend.State.DISABLED) return "Online services are turned off (Settings → Online Services).";
        if (!items().isEmpty()) return null;
        // The later checks run only for an empty list. They pick loading, offline, error or
        // truly-empty text in that order of priority.
        if (b.news().isLoading() || b.getState() == Backend.State.CONNECTING) return "Loading news...";
        if (b.getState() == Backend.State.OFFLINE) return "The MelneTra servers are not reachable right now.";
        if (b.news().getError() != null) return "Could not load the news: " + b.news().getError();
        // Before any value has arrived, an empty list still reads as loading rather than "No news
        // yet."
        return b.news().hasValue() ? "No news yet." : "Loading news...";
    }

    private boolean twoPane() {
        // Repeats renderScaled's width formula so input handling agrees with the layout that was
        // drawn.
        return Math.min(680, vw - 24) >= TWO_PANE_MIN_WIDTH;
    }

    private boolean listVisible() {
        return twoPane() || !readingOnNarrow || selected() == null;
    }

    private boolean articleVisible() {
        return selected() != null && (twoPane() || readingOnNarrow);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Close and Refresh are checked first because they stay usable while a status message
        // covers the body.
        if (close.mouseClicked(mx, my, button) || refresh.mouseClicked(mx, my, button)) return true;
        if (stateMessage() != null) return false;
        // The back button is only drawn in the narrow article view, so it is only hit-tested
        // there.
        if (!twoPane() && articleVisible() && back.mouseClicked(mx, my, button)) return true;
        if (articleVisible() && article.mouseClicked(mx, my, button)) return true;
        if (listVisible() && list.mouseClicked(mx, my, button)) return true;
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        // The article gets the scroll first. Each component also checks its own hover, so the list
        // gets the event only when the pointer is outside the article.
        if (articleVisible() && article.mouseScrolled(mx, my, amount)) return true;
        return listVisible() && list.mouseScrolled(mx, my, amount);
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        List<Models.NewsItem> items = items();
        if (items.isEmpty()) return false;
        // If indexOf yields -1 because nothing matches, Down selects the first post and Up does
        // nothing.
        int index = items.indexOf(selected());
        if (event.isUp() && index > 0) {
            select(items.get(index - 1));
            return true;
        }
        if (event.isDown() && index < items.size() - 1) {
            select(items.get(index + 1));
            return true;
        }
        // Backspace (key code 42) returns from the article to the list, but only in the narrow
        // layout. With two panes both are already visible.
        if (event.key() == 42 && !twoPane() && readingOnNarrow) {
            readingOnNarrow = false;
            return true;
        }
        return false;
    }

    /** ISO timestamp -> "d MMM yyyy"; unparseable strings pass through truncated to 10 characters. */
    static String formatDate(String iso) {
        if (iso == null || iso.isBlank()) return "";
        try {
            // OffsetDateTime.parse requires an ISO offset timestamp. A string without an offset
            // throws and takes the fallback path.
            return OffsetDateTime.parse(iso).format(DATE);
        } catch (Exception e) {
            // Keeps the first ten characters, the length of an ISO calendar date, or the whole
            // string if it is shorter.
            return iso.length() >= 10 ? iso.substring(0, 10) : iso;
        }
    }

    /** The "PINNED" marker drawn in front of a post's date. */
    private static void pinnedBadge(GuiGraphicsExtractor g, int x, int y) {
        // The badge is the label width plus 4 px of padding on each side. Callers advance past it
        // by the label width plus 13, leaving a 5 px gap before the date.
        int w = RenderUtil.width("PINNED") + 8;
        RenderUtil.roundedRect(g, x, y, w, 11, 3, Theme.accent(0x3C));
        RenderUtil.text(g, "PINNED", x + 4, y + 2, Theme.accent());
    }

    /** One entry in the post list: wrapped title plus date. */
    private final class PostRow extends Component {
        private final Models.NewsItem item;
        private final Animation hover = new Animation(0f, 16f);
        private List<String> titleLines = List.of();
        /**
         * The width the cached title lines were wrapped for. Starting at -1 forces wrapping on
         * first use.
         */
        private int wrappedFor = -1;

        PostRow(Models.NewsItem item) {
            this.item = item;
        }

        private List<String> titleLines() {
            // Leaves 8 px of padding on each side, with a floor of 20 px so a row laid out at zero
            // width still wraps to something.
            int w = Math.max(20, width - 16);
            if (w != wrappedFor) {
                wrappedFor = w;
                List<String> lines = RenderUtil.wrap(InlineMarkdown.plain(item.title()), w);
                // Titles are capped at two lines: the second line gets "..." appended and is
                // trimmed back to the width. For example, a five-line wrap becomes line one plus a
                // shortened line two.
                if (lines.size() > 2) lines = List.of(lines.get(0), RenderUtil.trim(lines.get(1) + "...", w));
                titleLines = lines;
            }
            return titleLines;
        }

        @Override
        public int getPreferredHeight() {
            // 26 px of padding and date row plus 10 px per title line, so a row is 36 px high for
            // one line and 46 px for two.
            return 26 + titleLines().size() * 10;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            // The selection highlight appears only in two-pane mode. In the narrow list, the
            // selected post is not marked.
            boolean sel = item.slug().equals(selectedSlug) && twoPane();
            hover.setTarget(isHovered(mx, my) ? 1f : 0f);
            float h = hover.get();
            int bg = sel ? Theme.accent(0x28) : ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, h);
            RenderUtil.roundedRect(g, x, y, width, height, 4, bg);
            if (sel) {
                RenderUtil.roundedOutline(g, x, y, width, height, 4, Theme.accent(0xC8));
                g.fill(x, y + 4, x + 2, y + height - 4, Theme.accent());
            }
            int ty = y + 7;
            for (String line : titleLines()) {
                RenderUtil.text(g, line, x + 8, ty, Theme.TEXT);
                ty += 10;
            }
            // The date row is anchored to the bottom of the row, so it stays in place however many
            // title lines sit above it.
            int infoY = y + height - 15;
            int ix = x + 8;
            if (item.pinned()) {
                pinnedBadge(g, ix, infoY - 2);
                ix += RenderUtil.width("PINNED") + 13;
            }
            RenderUtil.text(g, NewsScreen.formatDate(item.publishedAt()), ix, infoY, Theme.TEXT_DIM);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only mouse button 1 is accepted, and only while the pointer is over this row.
            if (button != 1 || !isHovered(mx, my)) return false;
            SoundUtil.click();
            select(item);
            return true;
        }
    }

    /**
     * One rendered row of a post: either a single plainly styled line (segs == null: title, list markers,
     * placeholders) or pre-styled inline markdown segments laid out left to right.
     */
    private record Line(String text, List<InlineMarkdown.Seg> segs, int x, int color, float scale,
                        int height, boolean rule, boolean quote) {
        /**
         * A plain line with no segments and no quote bar. A zero height makes the next line share
         * its y position, and rule draws a separator instead of text.
         */
        Line(String text, int x, int color, float scale, int height, boolean rule) {
            this(text, null, x, color, scale, height, rule, false);
        }

        static Line rich(List<InlineMarkdown.Seg> segs, int x, int color, float scale, int height, boolean quote) {
            // Rich lines keep an empty text field. They are drawn from the segments and their own
            // x offsets.
            return new Line("", segs, x, color, scale, height, false, quote);
        }
    }

    /** A clickable link rectangle on screen, registered while drawing. */
    private record LinkBox(int x, int y, int w, int h, String url) {}

    /** The article pane: markdown layout (bullets, quotes, scaled headings, inline **bold** / *italic* /
        `code` / links), smoothly animated scrolling clipped to the pane, thin accent scrollbar, clickable
        links with a confirmation prompt. */
    private final class Article extends Component {
        private final Animation scroll = new Animation(0f, 18f);
        /**
         * The clamped scroll goal. The scroll animation eases toward it, and render clamps it to
         * the content each frame.
         */
        private double targetScroll;
        /**
         * Measured at the end of each render and used by the next render to clamp scrolling. It is
         * 0 before the first render, so scroll starts clamped to 0.
         */
        private int contentHeight;
        private List<Line> lines = List.of();
        /**
         * Slug, width and body hash of the current layout. Layout is rebuilt only when one of
         * these changes.
         */
        private String laidOutKey;
        /**
         * Link rectangles from the latest render. Clicks are tested against them, so they lag the
         * drawn frame by at most one render.
         */
        private final List<LinkBox> links = new ArrayList<>();

        /** Appends {@code text} as rich-wrapped segment lines. */
        private void rich(List<Line> out, String text, int x, int w, int color, float scale, int height, boolean quote) {
            // Wraps at the unscaled width so the text fits w after scaling. For example, w 300 at
            // scale 1.25 wraps at 240.
            for (List<InlineMarkdown.Seg> segs : InlineMarkdown.wrap(text, (int) (w / scale), Theme.accent())) {
                out.add(Line.rich(segs, x, color, scale, height, quote));
            }
        }

        void resetScroll() {
            targetScroll = 0;
            // Snapping instead of animating prevents the new post from visibly scrolling up from
            // the old post's offset.
            scroll.snap(0f);
        }

        private List<Line> layout(Models.NewsItem item, Models.NewsItem detail, int w) {
            String body = detail != null ? detail.content() : null;
            // Uses the body's hash instead of the body itself, so a body that arrives or changes
            // triggers a relayout. A missing body uses an empty hash part.
            String key = item.slug() + "|" + w + "|" + (body == null ? "" : body.hashCode());
            if (key.equals(laidOutKey)) return lines;
            laidOutKey = key;
            List<Line> out = new ArrayList<>();
            // Title, gap, date row, summary, rule, then the body.
            float titleScale = 1.5f;
            for (String t : RenderUtil.wrap(InlineMarkdown.plain(item.title()), (int) (w / titleScale))) {
                out.add(new Line(t, 0, Theme.TEXT, titleScale, 15, false));
            }
            out.add(new Line("", 0, 0, 1f, 6, false));
            // This 12 px blank line reserves space. Render counts title lines to find it and draws
            // the pinned badge and date there.
            out.add(new Line("", 0, 0, 1f, 12, false)); // date row, drawn over this gap in render
            if (item.summary() != null && !item.summary().isBlank()) {
                rich(out, item.summary(), 0, w, Theme.TEXT_SECONDARY, 1f, 10, false);
                out.add(new Line("", 0, 0, 1f, 6, false));
            }
            out.add(new Line("", 0, 0, 1f, 9, true));
            if (body == null) {
                // A placeholder shown until the detail arrives. The layout key then changes and
                // the body replaces it.
                out.add(new Line("Loading...", 0, Theme.TEXT_DIM, 1f, 10, false));
            } else {
                markdown(out, body, w);
            }
            lines = out;
            return out;
        }

        /** Block-level markdown -> measured lines. */
        private void markdown(List<Line> out, String body, int w) {
            // Removing \r handles CRLF text. The -1 limit keeps trailing empty strings, so blank
            // lines at the end still add 6 px gaps.
            for (String raw : body.replace("\r", "").split("\n", -1)) {
                String line = raw.stripTrailing();
                String trimmed = line.strip();
                if (trimmed.isEmpty()) {
                    out.add(new Line("", 0, 0, 1f, 6, false));
                } else if (trimmed.matches("-{3,}|\\*{3,}|_{3,}")) {
                    out.add(new Line("", 0, 0, 1f, 9, true));
                } else if (trimmed.startsWith("## ") || trimmed.startsWith("### ")) {
                    out.add(new Line("", 0, 0, 1f, 3, false));
                    rich(out, trimmed.replaceFirst("^#+\\s*", ""), 0, w, Theme.accent(), 1f, 11, false);
                    out.add(new Line("", 0, 0, 1f, 2, false));
                } else if (trimmed.startsWith("# ")) {
                    out.add(new Line("", 0, 0, 1f, 4, false));
                    rich(out, trimmed.substring(2).strip(), 0, w, Theme.TEXT, 1.25f, 13, false);
                    out.add(new Line("", 0, 0, 1f, 3, false));
                } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ") || trimmed.matches("\\d+[.)] .*")) {
                    boolean numbered = Character.isDigit(trimmed.charAt(0));
                    // Numbered items keep their own marker, for example "12." from "12. Item".
                    // Bullets get a dot.
                    String marker = numbered ? trimmed.substring(0, trimmed.indexOf(' ')) : "•";
                    String text = trimmed.substring(trimmed.indexOf(' ') + 1).strip();
                    // The zero-height marker line carries the glyph; the text wraps within the hanging indent.
                    int indent = Math.max(10, RenderUtil.width(marker) + 5);
                    out.add(new Line(marker, 0, Theme.accent(), 1f, 0, false));
                    rich(out, text, indent, w - indent, Theme.TEXT, 1f, 10, false);
                } else if (trimmed.startsWith(">")) {
                    String text = trimmed.substring(1).strip();
                    // Wraps 10 px narrower to leave room for the quote bar and the 8 px shift that
                    // render applies.
                    rich(out, text, 0, w - 10, Theme.TEXT_SECONDARY, 1f, 10, true); // bar + indent drawn in render
                } else {
                    rich(out, trimmed, 0, w, Theme.TEXT, 1f, 10, false);
                }
            }
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            Models.NewsItem item = selected();
            if (item == null) return;
            Models.NewsItem detail = backend().getNewsDetail(item.slug());
            int pad = 14;
            int innerX = x + pad;
            // 14 px of padding on each side plus 6 px kept free for the scrollbar.
            int innerW = width - pad * 2 - 6;
            List<Line> layout = layout(item, detail, innerW);
            int viewTop = y + 8;
            int viewH = height - 12;
            int max = Math.max(0, contentHeight - viewH);
            // Re-clamped every frame because content height and view height change with layout and
            // window size.
            targetScroll = Math.max(0, Math.min(max, targetScroll));
            scroll.setTarget((float) targetScroll);
            int offset = Math.round(scroll.get());
            links.clear();

            g.enableScissor(x, viewTop, x + width, viewTop + viewH);
            int ly = viewTop + 4 - offset;
            int titleRows = 0;
            // Only title lines use scale 1.5, so this counts how many lines the title wrapped to.
            for (Line l : layout) if (l.scale() == 1.5f) titleRows++; // date row sits after the title
            int row = 0;
            for (Line l : layout) {
                if (l.rule()) {
                    g.fill(innerX, ly + 4, innerX + innerW, ly + 5, Theme.BORDER);
                } else if (l.segs() != null) {
                    int lx = innerX + l.x();
                    if (l.quote()) {
                        g.fill(innerX, ly - 1, innerX + 2, ly + 9, Theme.accent(0x96));
                        lx = innerX + 8;
                    }
                    drawSegs(g, l, lx, ly, mx, my, viewTop, viewH);
                } else if (!l.text().isEmpty()) {
                    // Plain lines starting with this bar glyph get a quote bar drawn and the glyph
                    // dropped.
                    if (l.text().startsWith("│")) {
                        g.fill(innerX, ly - 1, innerX + 2, ly + 9, Theme.accent(0x96));
                        RenderUtil.text(g, l.text().substring(1), innerX + 8, ly, l.color());
                    } else if (l.scale() != 1f) {
                        RenderUtil.scaledText(g, l.text(), innerX + l.x(), ly, l.scale(), l.color(), l.scale() == 1.5f);
                    } else {
                        RenderUtil.text(g, l.text(), innerX + l.x(), ly, l.color());
                    }
                }
                row++;
                // row equals titleRows + 1 right after the 6 px gap that follows the title.
                // Drawing the date at ly + 6 lands it at the top of the reserved 12 px row. For
                // example, a two-line title draws the date at the third line's y plus 6.
                if (row == titleRows + 1) { // date row, after the title and its gap
                    int dx = innerX;
                    if (item.pinned()) {
                        pinnedBadge(g, dx, ly + 4);
                        dx += RenderUtil.width("PINNED") + 13;
                    }
                    RenderUtil.text(g, NewsScreen.formatDate(item.publishedAt()), dx, ly + 6, Theme.TEXT_DIM);
                }
                ly += l.height();
            }
            g.disableScissor();
            // The sum of all line heights plus 8 px of bottom margin, computed from the unscrolled
            // y so the scroll offset cancels out.
            contentHeight = (ly + offset) - (viewTop + 4) + 8;

            if (contentHeight > viewH) { // thin accent scrollbar
                // The thumb is proportional to the visible fraction, with a floor of 16 px. For
                // example, viewH 300 with content 600 gives 150 px, and at offset 150 of max 300
                // it sits 75 px down.
                int barH = Math.max(16, Math.round(viewH * ((float) viewH / contentHeight)));
                // Math.max(1, max) guards the division when content only barely exceeds the view.
                int barY = viewTop + Math.round((viewH - barH) * ((float) offset / Math.max(1, max)));
                RenderUtil.roundedRect(g, x + width - 8, viewTop, 3, viewH, 1, Theme.ELEMENT);
                RenderUtil.roundedRect(g, x + width - 8, barY, 3, barH, 1, Theme.accent(0xB4));
            }
        }

        private void drawSegs(GuiGraphicsExtractor g, Line l, int lx, int ly, int mx, int my, int viewTop, int viewH) {
            float sc = l.scale();
            if (sc != 1f) {
                // Scaled lines are drawn under a pushed pose translated to the line origin, so
                // segment positions stay in unscaled units.
                g.pose().pushMatrix();
                g.pose().translate(lx, ly);
                g.pose().scale(sc, sc);
            }
            int ox = sc != 1f ? 0 : lx; // segment x offsets are local to the scale transform
            int oy = sc != 1f ? 0 : ly;
            for (InlineMarkdown.Seg seg : l.segs()) {
                int sx = ox + seg.x();
                if (seg.code() && !seg.text().getString().isBlank()) {
                    RenderUtil.roundedRect(g, sx - 1, oy - 1, seg.width() + 2, 10, 2, Theme.ELEMENT);
                }
                if (seg.url() != null) {
                    // The click box is computed in screen space by scaling the segment's offset
                    // and width, because hit tests do not go through the pose transform.
                    int bx = lx + Math.round(seg.x() * sc);
                    int bw = Math.round(seg.width() * sc);
                    int bh = Math.round(9 * sc);
                    // Links scrolled outside the clipped view are not registered, so a click in
                    // the header cannot open a hidden link.
                    boolean visible = ly + bh > viewTop && ly < viewTop + viewH;
                    if (visible) {
                        links.add(new LinkBox(bx, ly - 1, bw, bh + 2, seg.url()));
                        if (RenderUtil.hovered(mx, my, bx, ly - 1, bw, bh + 2)) {
                            // The hover tint uses local coordinates because it is drawn inside the
                            // scale transform.
                            g.fill(sx, oy - 1, sx + seg.width(), oy + 9, Theme.accent(0x28));
                            g.requestCursor(CursorTypes.POINTING_HAND);
                        }
                    }
                }
                g.text(RenderUtil.font(), seg.text(), sx, oy, l.color(), false);
            }
            if (sc != 1f) g.pose().popMatrix();
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (button != 1 || !isHovered(mx, my)) return false; // only left-click opens links
            for (LinkBox link : links) {
                if (RenderUtil.hovered(mx, my, link.x(), link.y(), link.w(), link.h())) {
                    try {
                        SoundUtil.click();
                        // The confirmation prompt has this screen as its parent, so cancelling or
                        // returning comes back to the news.
                        ConfirmLinkScreen.confirmLinkNow(NewsScreen.this, new URI(link.url()));
                    } catch (Exception e) {
                        // A malformed URI is logged and not opened. The click still counts as
                        // handled.
                        MelneTra.LOGGER.warn("Invalid news link {}", link.url());
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double amount) {
            if (!isHovered(mx, my)) return false;
            // 24 px per scroll unit. Only the target moves here; render clamps it and the
            // animation eases toward it.
            targetScroll -= amount * 24;
            return true;
        }
    }
}
