/*
 * Shows backend-served news, changelogs and partners in one scrollable list, with a connection
 * status line, a refresh button, a tab strip and an optional website-login code panel above it.
 * Each render reads the current backend state and draws the header elements. It then calls
 * rebuildIfNeeded, which refills the list only when a version key changes; that key is the active
 * remote's update time plus the backend state ordinal. It also refills when the tab changes.
 * showTab and onOpen reset that key so the next frame rebuilds. Clicks are offered to refresh, the
 * login pill, the code panel, the tabs and finally the cards, and the first handler that takes a
 * click stops the rest. The card classes share one surface that caches word-wrapped body text per
 * width.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.backend.Remote;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.TextField;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.net.URI;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * The Online hub: the news, changelogs and partners served by the backend.
 * The list is rebuilt only when the remote data, the backend state or the tab
 * actually changes.
 */
public class OnlinePage extends Page {

    /**
     * Declaration order sets both the left-to-right drawing order and the hit-test order in
     * mouseClicked, and each label's pixel width sets its tab width.
     */
    public enum Tab {
        NEWS("News"),
        CHANGELOG("Changelog"),
        PARTNERS("Partners");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /** The active tab survives closing and reopening the client GUI. */
    private static Tab lastTab = Tab.NEWS;

    /**
     * Holds the cards of the active tab only; rebuildIfNeeded clears and refills it.
     */
    private final ScrollList list = new ScrollList(5);
    private final Button refresh = new Button("Refresh", Button.Style.SECONDARY, this::refresh);
    private Tab tab = lastTab;
    /**
     * Version key of the last build; showTab and onOpen set it to -1 to request a rebuild on the
     * next render.
     */
    private long builtFrom = -1;
    /**
     * Null until the first build, so the first render always rebuilds whatever the version key is.
     */
    private Tab builtTab;

    public OnlinePage() {
        super("Online", "◎");
        // Instance field initializers run in textual order before this body, so codeField declared
        // further down is already set here.
        codeField.onEnter(s -> confirmCode());
    }

    private static Backend backend() {
        return MelneTra.get().backend();
    }

    /** Opens the page directly on a tab. */
    public void showTab(Tab tab) {
        this.tab = tab;
        lastTab = tab;
        list.resetScroll();
        // Forces a rebuild even when the tab did not change, which the builtTab check alone would
        // not do.
        builtFrom = -1;
    }

    @Override
    public void onOpen() {
        Backend backend = backend();
        // The staleness check looks only at news, and only while online, so reopening the page
        // does not trigger a refresh while connecting or offline.
        if (backend.getState() == Backend.State.ONLINE && backend.news().isStale(60_000)) {
            backend.refreshAll();
        }
        // Every open rebuilds the cards, even if the data is unchanged.
        builtFrom = -1;
    }

    /**
     * Bound to the Refresh button; reloading the profile also updates the username in the status
     * line and whether the login pill is offered.
     */
    private void refresh() {
        backend().refreshAll();
        backend().loadProfile();
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Backend backend = backend();
        drawHeader(g, null);

        // status line: where the content comes from, or why it is missing
        int dot = switch (backend.getState()) {
            case ONLINE -> Theme.SUCCESS;
            case CONNECTING -> Theme.WARNING;
            case OFFLINE -> Theme.ERROR;
            case DISABLED -> Theme.TEXT_DIM;
        };
        RenderUtil.circle(g, x + 3, y + 19, 3, dot);
        // "Website login" is only offered while logged in with a loaded profile
        boolean webLoginAllowed = canWebLogin(backend);
        // If the profile disappears while the panel is open, the panel is forced shut; reopening
        // it later starts with an empty field.
        if (!webLoginAllowed) {
            webLoginOpen = false;
        }
        // The pill needs extra room, so the status text gets less width when it is shown: with
        // width 400 it is trimmed to 230 px instead of 320 px.
        RenderUtil.text(g, RenderUtil.trim(statusLine(backend), width - (webLoginAllowed ? 170 : 80)),
                x + 10, y + 15, Theme.TEXT_DIM);

        refresh.setBounds(x + width - 62, y, 62, 16);
        refresh.setEnabled(backend.getState() != Backend.State.DISABLED);
        refresh.render(g, mx, my, delta);
        if (webLoginAllowed) {
            // Right edge minus the 62 px Refresh button minus 86, which leaves a 4 px gap before
            // the 82 px pill.
            int wx = x + width - 62 - 86;
            // eye-catching pill: pulsing accent glow behind an accent button
            float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 400.0));
            boolean hot = webLoginOpen || RenderUtil.hovered(mx, my, wx, y, 82, 16);
            // While idle the glow breathes between alpha 90 and 160 and radius 7 and 11, e.g.
            // pulse 0.5 gives alpha 125 and radius 9; while hovered or open it is fixed at 190 and
            // 11.
            int glowAlpha = hot ? 190 : Math.round(90 + 70 * pulse);
            RenderUtil.glowRect(g, wx, y, 82, 16, hot ? 11 : 7 + Math.round(4 * pulse),
                    Theme.accent(glowAlpha));
            webLogin.setBounds(wx, y, 82, 16);
            webLogin.render(g, mx, my, delta);
        }

        // tabs
        int tx = x;
        // This geometry (y + 30, height 15, label width + 14, gap 4) is repeated in mouseClicked
        // and must stay identical there, or clicks will miss the drawn tabs.
        int ty = y + 30;
        for (Tab t : Tab.values()) {
            int w = RenderUtil.width(t.label) + 14;
            boolean active = t == tab;
            boolean hovered = RenderUtil.hovered(mx, my, tx, ty, w, 15);
            RenderUtil.roundedRect(g, tx, ty, w, 15, 7,
                    active ? Theme.accent(200) : (hovered ? Theme.ELEMENT_HOVER : Theme.ELEMENT));
            RenderUtil.text(g, t.label, tx + 7, ty + 4,
                    active ? 0xFFFFFFFF : (hovered ? Theme.TEXT : Theme.TEXT_SECONDARY));
            tx += w + 4;
        }

        // Content starts 52 px below the page top, and each optional block below pushes it further
        // down.
        int top = y + 52;

        // maintenance / update notice (only ever comes from the backend)
        Models.Status status = backend.status().get();
        // The notice needs maintenance or an available update; updateRequired alone, without
        // updateAvailable, shows nothing and only turns the colour to warning.
        if (status != null && (status.maintenance() || status.updateAvailable())) {
            boolean warning = status.maintenance() || status.updateRequired();
            int color = warning ? Theme.WARNING : Theme.accent();
            // Maintenance takes priority: with a null message the text is just "Maintenance",
            // otherwise e.g. "Update required: MelneTra " followed by latestVersion.
            String msg = status.maintenance()
                    ? "Maintenance" + (status.message() != null ? ": " + status.message() : "")
                    : (status.updateRequired() ? "Update required: " : "Update available: ")
                            + "MelneTra " + status.latestVersion();
            RenderUtil.roundedRect(g, x, top, width, 16, 4,
                    ColorUtil.withAlpha(color, 40));
            RenderUtil.roundedOutline(g, x, top, width, 16, 4,
                    ColorUtil.withAlpha(color, 140));
            RenderUtil.text(g, RenderUtil.trim(msg, width - 12), x + 6, top + 4, color);
            top += 20;
        }

        // The panel is 44 px tall, and stepping 50 leaves a 6 px gap before the list.
        if (webLoginOpen) {
            drawWebLogin(g, mx, my, delta, top);
            top += 50;
        }

        // Rebuilding before the emptiness check makes that check reflect this frame's data, not
        // the previous build.
        rebuildIfNeeded();
        list.setBounds(x, top, width, y + height - top);
        // An empty list is not drawn at all; emptyText explains the reason instead.
        if (list.getChildren().isEmpty()) {
            RenderUtil.text(g, RenderUtil.trim(emptyText(backend), width), x + 2, top + 4, Theme.TEXT_DIM);
        } else {
            list.render(g, mx, my, delta);
        }
    }

    private final TextField codeField = new TextField("Code from the website, e.g. ABCD-EFGH", 12);
    private final Button confirmCode = new Button("Confirm", Button.Style.PRIMARY, this::confirmCode);
    private boolean webLoginOpen;
    /**
     * True while a confirmation request is pending: it disables Confirm and makes confirmCode
     * return early, so Enter cannot send a duplicate.
     */
    private boolean confirming;
    /**
     * Null means the default hint is shown; otherwise this text is drawn in webLoginColor.
     */
    private String webLoginMessage;
    private int webLoginColor = Theme.TEXT_DIM;
    private final Button webLogin = new Button("Website login", Button.Style.PRIMARY, this::toggleWebLogin);

    /** Only available while logged in and the backend has returned a profile. */
    private static boolean canWebLogin(Backend backend) {
        Models.Profile profile = backend.profile().get();
        return backend.isLoggedIn() && profile != null;
    }

    /**
     * Focus follows the open state, so typing reaches the field right away; the text is cleared
     * only on opening, not on closing.
     */
    private void toggleWebLogin() {
        webLoginOpen = !webLoginOpen;
        codeField.setFocused(webLoginOpen);
        if (webLoginOpen) {
            webLoginMessage = null;
            codeField.setText("");
        }
    }

    private void drawWebLogin(GuiGraphicsExtractor g, int mx, int my, float delta, int top) {
        RenderUtil.roundedRect(g, x, top, width, 44, 6, Theme.CARD);
        RenderUtil.roundedOutline(g, x, top, width, 44, 6, Theme.accent(170));
        String title = "Website login";
        RenderUtil.text(g, title, x + 8, top + 7, Theme.TEXT);
        String hint = webLoginMessage != null ? webLoginMessage
                : "Enter the code shown on the website (dashboard or CMS login)";
        // The hint starts 8 px after the end of the title.
        int hintX = x + 16 + RenderUtil.width(title);
        RenderUtil.text(g, RenderUtil.trim(hint, x + width - hintX - 8), hintX, top + 7,
                webLoginMessage != null ? webLoginColor : Theme.TEXT_DIM);

        // The field ends at width - 80 and the 66 px button starts at width - 74, leaving a 6 px
        // gap between them.
        codeField.setBounds(x + 8, top + 21, width - 16 - 72, 16);
        codeField.render(g, mx, my, delta);
        confirmCode.setBounds(x + width - 8 - 66, top + 21, 66, 16);
        confirmCode.setEnabled(!confirming);
        confirmCode.render(g, mx, my, delta);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys are consumed only while the panel is open and the field accepts them; otherwise
        // false lets other handlers see them.
        return webLoginOpen && codeField.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return webLoginOpen && codeField.charTyped(event);
    }

    @Override
    public boolean isCapturingKeys() {
        return webLoginOpen && codeField.isFocused();
    }

    private void confirmCode() {
        // Trimming first means a code made only of spaces counts as empty and gets the warning,
        // not a request.
        String code = codeField.getText().trim();
        if (confirming) {
            return;
        }
        if (code.isEmpty()) {
            webLoginMessage = "Enter the code shown on the website";
            webLoginColor = Theme.WARNING;
            return;
        }
        confirming = true;
        webLoginMessage = "Confirming...";
        webLoginColor = Theme.TEXT_DIM;
        // Both callbacks clear confirming. Success closes the panel, empties and unfocuses the
        // field and pushes a notification with the returned info. Failure keeps the panel open and
        // shows the error text in red.
        backend().confirmWebLogin(code, info -> {
            confirming = false;
            webLoginOpen = false;
            codeField.setText("");
            codeField.setFocused(false);
            SoundUtil.click();
            MelneTra.get().notifications().push("Website login confirmed", info, NotificationType.SUCCESS);
        }, error -> {
            confirming = false;
            webLoginMessage = error;
            webLoginColor = Theme.ERROR;
        });
    }

    /**
     * Example for ONLINE while logged in with a status present: "Connected as " plus the username,
     * then " · " plus onlinePlayers plus " online"; without a status the player count part is
     * omitted.
     */
    private static String statusLine(Backend backend) {
        return switch (backend.getState()) {
            case ONLINE -> {
                Models.Status status = backend.status().get();
                String players = status == null ? "" : " · " + status.onlinePlayers() + " online";
                Models.Profile profile = backend.profile().get();
                String who = backend.isLoggedIn() && profile != null
                        ? "Connected as " + profile.username() : "Connected (not logged in)";
                yield who + players;
            }
            case CONNECTING -> "Connecting...";
            case OFFLINE -> "Offline: " + (backend.getLastError() == null
                    ? "backend not reachable" : backend.getLastError());
            case DISABLED -> "Online services are turned off (Settings)";
        };
    }

    /**
     * The checks run in a fixed order: disabled, then loading or connecting, then a load error,
     * then the per-tab "nothing yet" text. An error is therefore shown only once loading has
     * finished.
     */
    private String emptyText(Backend backend) {
        if (backend.getState() == Backend.State.DISABLED) {
            return "Turn on \"Online Services\" in the settings.";
        }
        Remote<?> remote = remote(backend);
        if (remote.isLoading() || backend.getState() == Backend.State.CONNECTING) {
            return "Loading...";
        }
        if (remote.getError() != null) {
            return "Could not load: " + remote.getError();
        }
        return switch (tab) {
            case NEWS -> "No news yet.";
            case CHANGELOG -> "No changelogs yet.";
            case PARTNERS -> "No partners yet.";
        };
    }

    /**
     * Shared by emptyText and rebuildIfNeeded, so the remote that is checked is always the one
     * whose items are listed.
     */
    private Remote<?> remote(Backend backend) {
        return switch (tab) {
            case NEWS -> backend.news();
            case CHANGELOG -> backend.changelogs();
            case PARTNERS -> backend.partners();
        };
    }

    private void rebuildIfNeeded() {
        Backend backend = backend();
        // Adding the state ordinal makes a state change alter the key even when the data did not:
        // e.g. updatedAt 5000 gives key 5000 under ordinal 0 and 5001 under ordinal 1.
        long version = remote(backend).getUpdatedAt() + backend.getState().ordinal();
        if (version == builtFrom && builtTab == tab) {
            return;
        }
        builtFrom = version;
        builtTab = tab;
        // A null item list leaves the list empty, so render falls back to emptyText.
        list.clear();
        switch (tab) {
            case NEWS -> {
                if (backend.news().get() != null) {
                    backend.news().get().forEach(n -> list.add(new NewsCard(n)));
                }
            }
            case CHANGELOG -> {
                if (backend.changelogs().get() != null) {
                    backend.changelogs().get().forEach(c -> list.add(new ChangelogCard(c)));
                }
            }
            case PARTNERS -> {
                if (backend.partners().get() != null) {
                    backend.partners().get().forEach(p -> list.add(new PartnerCard(p)));
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The order matters, because the first control that takes the click ends the search and
        // anything below it never sees that click.
        if (refresh.mouseClicked(mx, my, button)) {
            return true;
        }
        // Checked again here because the pill keeps its last bounds after it is hidden.
        if (canWebLogin(backend()) && webLogin.mouseClicked(mx, my, button)) {
            return true;
        }
        if (webLoginOpen) {
            if (confirmCode.mouseClicked(mx, my, button)) {
                return true;
            }
            if (codeField.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        // Must match the tab geometry in render.
        int tx = x;
        int ty = y + 30;
        for (Tab t : Tab.values()) {
            int w = RenderUtil.width(t.label) + 14;
            if (RenderUtil.hovered(mx, my, tx, ty, w, 15)) {
                // Clicking the active tab still consumes the click, but plays no sound and keeps
                // the scroll position.
                if (t != tab) {
                    SoundUtil.click();
                    showTab(t);
                }
                return true;
            }
            tx += w + 4;
        }
        return list.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return list.mouseScrolled(mx, my, amount);
    }

    /** Shared card surface: hover-animated background and wrapped body text. */
    private abstract static class Card extends Component {

        final Animation hover = new Animation(0, 16);
        /**
         * Width the cached lines were wrapped for; -1 makes the next lines() call wrap again.
         */
        private int wrappedFor = -1;
        private List<String> lines = List.of();

        abstract String body();

        int extraHeight() {
            return 0;
        }

        List<String> lines() {
            // Leaves 8 px padding on each side, with a floor of 20: width 100 wraps at 84.
            int w = Math.max(20, width - 16);
            if (w != wrappedFor) {
                wrappedFor = w;
                String text = body();
                // A null or blank body yields no lines, so the card height comes only from its
                // header and extraHeight.
                lines = text == null || text.isBlank() ? List.of() : RenderUtil.wrap(text, w);
            }
            return lines;
        }

        /**
         * Clears the width cache so the next lines() call wraps body() again, e.g. after its text
         * changed.
         */
        void invalidate() {
            wrappedFor = -1;
        }

        @Override
        public int getPreferredHeight() {
            // Before layout gives a width, a fixed 30 is returned, which avoids wrapping and
            // caching the text at the 20 px floor.
            if (width <= 0) {
                return 30;
            }
            // 24 px of header and padding plus 10 per line plus the subclass extra: a news card
            // with 3 lines is 24 + 30 + 12 = 66.
            return 24 + lines().size() * 10 + extraHeight();
        }

        void background(GuiGraphicsExtractor g, int mx, int my, boolean accent) {
            // hover is given a target of 1 or 0 here and read back to blend the fill and border
            // between idle and hover colours.
            hover.setTarget(isHovered(mx, my) ? 1f : 0f);
            float h = hover.get();
            RenderUtil.roundedRect(g, x, y, width, height, 6,
                    ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, h));
            RenderUtil.roundedOutline(g, x, y, width, height, 6,
                    accent ? Theme.accent(170) : ColorUtil.lerp(Theme.BORDER, ColorUtil.withAlpha(0xFFFFFF, 50), h));
        }

        void drawLines(GuiGraphicsExtractor g, int top, int color) {
            int ly = top;
            for (String line : lines()) {
                RenderUtil.text(g, line, x + 8, ly, color);
                ly += 10;
            }
        }
    }

    private static final class NewsCard extends Card {

        private final Models.NewsItem item;

        NewsCard(Models.NewsItem item) {
            this.item = item;
        }

        @Override
        String body() {
            return item.summary();
        }

        @Override
        int extraHeight() {
            // Reserves the row where "Read more ›" is drawn, 14 px above the bottom.
            return 12;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            background(g, mx, my, item.pinned());
            int tx = x + 8;
            if (item.pinned()) {
                int w = RenderUtil.width("PINNED") + 8;
                RenderUtil.roundedRect(g, tx, y + 6, w, 11, 3, Theme.accent(60));
                RenderUtil.text(g, "PINNED", tx + 4, y + 8, Theme.accent());
                tx += w + 5;
            }
            String date = date(item.publishedAt());
            // The title gets the space between the badge (if any) and the right-aligned date, less
            // a 16 px margin.
            RenderUtil.text(g, RenderUtil.trim(item.title(), x + width - tx - RenderUtil.width(date) - 16),
                    tx, y + 8, Theme.TEXT);
            RenderUtil.text(g, date, x + width - RenderUtil.width(date) - 8, y + 8, Theme.TEXT_DIM);
            drawLines(g, y + 20, Theme.TEXT_SECONDARY);
            RenderUtil.text(g, "Read more ›", x + 8, y + height - 14,
                    isHovered(mx, my) ? Theme.accent() : Theme.TEXT_DIM);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only button index 1 opens the article screen, passing the current screen and the
            // item slug; any other button returns false.
            if (button == 1 && isHovered(mx, my)) {
                SoundUtil.click();
                Minecraft mc = Minecraft.getInstance();
                mc.gui.setScreen(new NewsScreen(mc.gui.screen(), item.slug()));
                return true;
            }
            return false;
        }
    }

    private static final class ChangelogCard extends Card {

        private final Models.Changelog changelog;

        ChangelogCard(Models.Changelog changelog) {
            this.changelog = changelog;
        }

        @Override
        String body() {
            // No wrapped body; the card's content height comes entirely from extraHeight.
            return null;
        }

        @Override
        int extraHeight() {
            // 10 px per change, matching the ly += 10 step in render: 4 changes give 24 + 40 = 64.
            return changelog.changes().size() * 10;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            background(g, mx, my, false);
            String version = "v" + changelog.version();
            RenderUtil.text(g, version, x + 8, y + 8, Theme.accent());
            int titleX = x + 14 + RenderUtil.width(version);
            // With the literal first, a null channel simply shows no badge.
            if ("beta".equals(changelog.channel())) {
                int w = RenderUtil.width("BETA") + 8;
                RenderUtil.roundedRect(g, titleX, y + 6, w, 11, 3, ColorUtil.withAlpha(Theme.WARNING, 50));
                RenderUtil.text(g, "BETA", titleX + 4, y + 8, Theme.WARNING);
                titleX += w + 5;
            }
            String date = date(changelog.releasedAt());
            RenderUtil.text(g, RenderUtil.trim(changelog.title(), x + width - titleX - RenderUtil.width(date) - 16),
                    titleX, y + 8, Theme.TEXT);
            RenderUtil.text(g, date, x + width - RenderUtil.width(date) - 8, y + 8, Theme.TEXT_DIM);

            int ly = y + 21;
            for (Models.Change change : changelog.changes()) {
                // Any type other than the three named ones falls to the default: a warning colour
                // and "~".
                int color = switch (change.type()) {
                    case "added" -> Theme.SUCCESS;
                    case "removed" -> Theme.ERROR;
                    case "fixed" -> 0xFF60A5FA;
                    default -> Theme.WARNING;
                };
                String mark = switch (change.type()) {
                    case "added" -> "+";
                    case "removed" -> "-";
                    case "fixed" -> "✔";
                    default -> "~";
                };
                RenderUtil.text(g, mark, x + 10, ly, color);
                RenderUtil.text(g, RenderUtil.trim(change.text(), width - 30), x + 20, ly, Theme.TEXT_SECONDARY);
                ly += 10;
            }
        }
    }

    private static final class PartnerCard extends Card {

        private final Models.Partner partner;
        private final Button joinButton;
        private final Button websiteButton;

        PartnerCard(Models.Partner partner) {
            this.partner = partner;
            // A button exists only when its field is non-null; a null button is neither drawn nor
            // clickable.
            this.joinButton = partner.serverAddress() == null ? null
                    : new Button("Join", Button.Style.PRIMARY, () -> join(partner));
            this.websiteButton = partner.websiteUrl() == null ? null
                    : new Button("Website", Button.Style.SECONDARY, () -> openLink(partner.websiteUrl()));
        }

        @Override
        String body() {
            return partner.description();
        }

        @Override
        int extraHeight() {
            // 22 px makes room for the 15 px button row drawn 20 px above the bottom.
            return joinButton == null && websiteButton == null ? 0 : 22;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            background(g, mx, my, partner.featured());
            RenderUtil.text(g, partner.name(), x + 8, y + 8, Theme.TEXT);
            int tx = x + 14 + RenderUtil.width(partner.name());
            if (partner.featured()) {
                int w = RenderUtil.width("FEATURED") + 8;
                RenderUtil.roundedRect(g, tx, y + 6, w, 11, 3, Theme.accent(60));
                RenderUtil.text(g, "FEATURED", tx + 4, y + 8, Theme.accent());
            }
            if (partner.serverAddress() != null) {
                String addr = partner.serverAddress();
                RenderUtil.text(g, addr, x + width - RenderUtil.width(addr) - 8, y + 8, Theme.TEXT_DIM);
            }
            drawLines(g, y + 20, Theme.TEXT_SECONDARY);

            // Buttons are placed left to right, and Website moves 64 px right only when Join
            // exists.
            int by = y + height - 20;
            int bx = x + 8;
            if (joinButton != null) {
                joinButton.setBounds(bx, by, 60, 15);
                joinButton.render(g, mx, my, delta);
                bx += 64;
            }
            if (websiteButton != null) {
                websiteButton.setBounds(bx, by, 64, 15);
                websiteButton.render(g, mx, my, delta);
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Join is checked first; a click that misses both buttons returns false.
            if (joinButton != null && joinButton.mouseClicked(mx, my, button)) {
                return true;
            }
            return websiteButton != null && websiteButton.mouseClicked(mx, my, button);
        }
    }

    private static String date(String iso) {
        // Keeps the first ten characters, the date part of an ISO timestamp; null or shorter input
        // gives "", so width math uses 0.
        return iso == null || iso.length() < 10 ? "" : iso.substring(0, 10);
    }

    private static void openLink(String url) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // new URI throws on malformed syntax; that error and any other exception here end up
            // as an "Invalid link" notification showing the raw string.
            ConfirmLinkScreen.confirmLinkNow(mc.gui.screen(), new URI(url));
        } catch (Exception e) {
            MelneTra.get().notifications().push("Invalid link", url, NotificationType.ERROR);
        }
    }

    /** Joins a partner server through the regular connect screen. */
    private static void join(Models.Partner partner) {
        Minecraft mc = Minecraft.getInstance();
        String address = partner.serverAddress();
        // Validated before parsing so a bad address produces a notification and no connect screen.
        if (!ServerAddress.isValidAddress(address)) {
            MelneTra.get().notifications().push("Invalid address", address, NotificationType.ERROR);
            return;
        }
        // The partner name becomes the server entry's display name, and the current screen is
        // passed to the connect screen as its parent.
        ServerData data = new ServerData(partner.name(), address, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString(address), data, false, null);
    }
}
