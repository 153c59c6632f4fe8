/*
 * Draws and drives a custom main menu in place of the vanilla title screen's rendering and input.
 * Each frame reads the GUI scale and maps the physical frame onto a smaller virtual canvas. Every
 * widget is then laid out again inside that canvas before drawing, so the positions kept in fields
 * always describe the last drawn frame. Clicks are divided by the same scale and tested against
 * those stored rectangles: the modal while it is open, otherwise the account switcher, the news
 * card and then the button list. Backend state, status and news are read anew on every frame, and
 * the modal's links are loaded lazily from a bundled JSON resource.
 */
package de.melnetra.gui.vanilla;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.realmsclient.RealmsMainScreen;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.InlineMarkdown;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.screens.NewsScreen;
import de.melnetra.gui.screens.SocialScreen;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;

import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Replacement for the vanilla {@link TitleScreen}: logo + tagline, the main button
 * column, small corner links, a backend status pill with a news card, and the
 * version line. The background is the vanilla backdrop with matrix rain on top. */
public class EyTitleScreen extends TitleScreen {
    /**
     * Starts at 0; init targets 1, and render eases the value to fade in and slide the whole menu.
     */
    private final Animation intro = new Animation(0f, 4f);

    private final Button singleplayer = new Button("Singleplayer", Button.Style.PRIMARY,
            () -> open(new SelectWorldScreen(this)));
    private final Button multiplayer = new Button("Multiplayer", Button.Style.SECONDARY,
            () -> open(new JoinMultiplayerScreen(this)));
    private final Button realms = new Button("Realms", Button.Style.SECONDARY,
            () -> open(new RealmsMainScreen(this)));
    private final Button melnetra = new Button("MelneTra", Button.Style.SECONDARY,
            () -> open(new ClickGUI()));
    private final Button options = new Button("Options", Button.Style.SECONDARY,
            () -> open(new OptionsScreen(this, minecraft.options)));
    private final Button quit = new Button("Quit Game", Button.Style.DANGER, () -> minecraft.stop());

    private final Button language = new Button("Language", Button.Style.GHOST,
            () -> open(new LanguageSelectScreen(this, minecraft.options, minecraft.getLanguageManager())));
    private final Button accessibility = new Button("Accessibility", Button.Style.GHOST,
            () -> open(new AccessibilityOptionsScreen(this, minecraft.options)));
    private final Button newsButton = new Button("News", Button.Style.GHOST,
            () -> open(new NewsScreen(this)));
    private final Button socialsButton = new Button("Socials", Button.Style.GHOST,
            () -> open(new SocialScreen(this)));

    /**
     * Drawing and click testing both walk this order, and the first button that accepts a click
     * ends the search. The modal's own buttons are not in it; clickMore handles those.
     */
    private final List<Button> buttons = List.of(
            singleplayer, multiplayer, realms, melnetra, options, quit, newsButton, socialsButton, language, accessibility);

    /**
     * Every button routes through here, so the current screen is replaced rather than stacked.
     */
    private void open(Screen screen) {
        minecraft.gui.setScreen(screen);
    }

    private final AccountSwitcher accountSwitcher = new AccountSwitcher();

    /**
     * Set by updateScale on every frame. mouseClicked divides by the value from the last frame
     * drawn.
     */
    private float scale = 1f;
    /**
     * vw and vh are the canvas size in scaled units, and all layout below uses them instead of
     * width and height.
     */
    private int vw;
    private int vh;

    /**
     * Runs whenever the screen is initialised, so the enabled state of Multiplayer and Realms
     * follows what the client currently allows.
     */
    @Override
    protected void init() {
        intro.setTarget(1f);
        multiplayer.setEnabled(minecraft.allowsMultiplayer());
        realms.setEnabled(minecraft.allowsRealms());
    }

    /**
     * These overrides do not call super, so the inherited title-screen work in these hooks does
     * not run.
     */
    @Override
    public void tick() {
    }

    @Override
    public void added() {
    }

    @Override
    public void removed() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returning false keeps the escape handling inherited from Screen from closing the menu.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Recompute the GUI scale and the virtual canvas every frame so that layout code
     * always sees the current values. */
    private void updateScale() {
        scale = MelneTra.get().settings().guiScale.getFloat();
        // For example, a width of 854 at scale 1.5 gives round(569.33) = 569. The max(1, ...)
        // keeps the canvas from reaching zero on tiny frames.
        vw = Math.max(1, Math.round(width / scale));
        vh = Math.max(1, Math.round(height / scale));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Vanilla backdrop.
        VanillaSkin.background(g, width, height);
        // The rain stays clear of the button column (drawn at GUI scale, so its
        // half-width converts to physical pixels).
        float s = MelneTra.get().settings().guiScale.getFloat();
        // Uses the same formula as render's columnW, but in physical terms. With width 854 and
        // scale 1.5 the canvas is 569 wide, so columnW = min(200, 537) = 200. The clear zone is
        // then (100 + 10) * 1.5 = 165 physical pixels on each side of the centre.
        int columnW = Math.min(200, Math.round(width / s) - 32);
        matrix.render(g, width, height, Math.round((columnW / 2f + 10f) * s));
    }

    private final MatrixRain matrix = new MatrixRain();

    /**
     * MORE_W caps the modal width, and MORE_ROW_H is the height of each link row.
     */
    private static final int MORE_W = 230;
    private static final int MORE_ROW_H = 44;

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        updateScale();
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // The mouse is converted into canvas units so hover tests match the scaled layout.
        render(g, Math.round(mouseX / scale), Math.round(mouseY / scale), delta);
        g.pose().popMatrix();
        // Notifications are drawn unscaled, in physical pixels.
        MelneTra.get().notifications().render(g);
    }

    private void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Eased intro progress from 0 to 1. It scales every alpha below and shrinks a 12-unit
        // downward offset to zero.
        float t = Animation.easeOutCubic(intro.get());
        int cx = vw / 2;
        int columnW = Math.min(200, vw - 32);
        int blockH = 180;
        // Centres a 180-unit block with a 10-unit upward bias, but never above y = 8. At vh = 400:
        // (400 - 180) / 2 - 10 = 100, or 112 when t = 0.
        int top = Math.max(8, (vh - blockH) / 2 - 10) + Math.round((1f - t) * 12f);

        // --- Logo: glow ring + accent dot, wordmark, tagline -------------------
        int logoY = top + 16;
        // A sine wave shifted into the range 0 to 1, repeating about every 3.8 s (2π × 600 ms). It
        // grows the outer ring by up to 2 units.
        float pulse = (float) (Math.sin(System.currentTimeMillis() / 600.0) * 0.5 + 0.5);
        // The circles are drawn from largest to smallest, so each one covers the centre of the one
        // before.
        RenderUtil.circle(g, cx, logoY, 17 + Math.round(pulse * 2f), Theme.accent(Math.round(40 * t)));
        RenderUtil.circle(g, cx, logoY, 15, Theme.accent(Math.round(130 * t)));
        RenderUtil.circle(g, cx, logoY, 7, ColorUtil.withAlpha(0x0B0B0E, Math.round(255 * t)));
        RenderUtil.circle(g, cx, logoY, 3, ColorUtil.withAlpha(0xFFFFFF, Math.round(255 * t)));

        String ey = "Ey";
        String client = "Client";
        float titleScale = 2.2f;
        // Total scaled width of both words, used to centre them as one wordmark.
        int titleW = Math.round((RenderUtil.width(ey) + RenderUtil.width(client)) * titleScale);
        float tx = cx - titleW / 2f;
        int ty = logoY + 24;
        RenderUtil.scaledText(g, ey, tx, ty, titleScale,
                ColorUtil.withAlpha(Theme.accent(), Math.round(255 * t)), true);
        // The second word starts exactly where the scaled first word ends.
        RenderUtil.scaledText(g, client, tx + RenderUtil.width(ey) * titleScale, ty, titleScale,
                ColorUtil.withAlpha(Theme.TEXT, Math.round(255 * t)), true);
        String tagline = "Modern \u00b7 Minimal \u00b7 Fair";
        RenderUtil.text(g, tagline, cx - RenderUtil.width(tagline) / 2, ty + 22,
                ColorUtil.withAlpha(Theme.TEXT_SECONDARY, Math.round(255 * t)));

        // --- Main buttons -------------------------------------------------------
        int bx = cx - columnW / 2;
        int by = ty + 40;
        // Two half-width cells plus a 4-unit gap fill the column. With columnW 200, half is 98 and
        // the right cell starts 102 in at width 98. With an odd 199, the right cell takes the
        // spare unit: 97 and 98.
        int half = (columnW - 4) / 2;
        singleplayer.setBounds(bx, by, columnW, 20);
        // Rows sit 24 units apart: 20 units of button and a 4-unit gap.
        multiplayer.setBounds(bx, by + 24, columnW, 20);
        realms.setBounds(bx, by + 48, half, 20);
        melnetra.setBounds(bx + half + 4, by + 48, columnW - half - 4, 20);
        options.setBounds(bx, by + 72, half, 20);
        quit.setBounds(bx + half + 4, by + 72, columnW - half - 4, 20);

        // Ghost corner links: top-right, sized to their labels; Socials drops to a
        // second row when it would collide with the status pill.
        int smallW = Math.max(language.preferredWidth(), accessibility.preferredWidth());
        language.setBounds(vw - smallW * 2 - 10, 6, smallW, 16);
        accessibility.setBounds(vw - smallW - 6, 6, smallW, 16);
        int newsW = newsButton.preferredWidth();
        newsButton.setBounds(language.x - newsW - 4, 6, newsW, 16);
        int socialsW = socialsButton.preferredWidth();
        socialsButton.setBounds(newsButton.x - socialsW - 4, 6, socialsW, 16);
        // pillRight still holds the value drawOnline stored on the previous frame, because the
        // pill is drawn further down. Before the first pill it is 0.
        if (socialsButton.x < pillRight + 6) socialsButton.setBounds(vw - socialsW - 6, 26, socialsW, 16);

        // Buttons ignore the mouse while the "More from MelneTra" modal is open.
        int bmx = moreOpen ? -1000 : mx;
        int bmy = moreOpen ? -1000 : my;
        // Buttons stay hidden for the first few percent of the intro.
        if (t > 0.05f) {
            for (Button b : buttons) b.render(g, bmx, bmy, delta);
        }

        // --- Live data + version line -------------------------------------------
        drawOnline(g, bmx, bmy, bx, by + 116);

        // The version line is drawn at full alpha, unaffected by the intro fade.
        String left = "MelneTra " + MelneTra.VERSION + " \u00b7 Minecraft "
                + SharedConstants.getCurrentVersion().name();
        RenderUtil.text(g, left, 6, vh - 12, Theme.TEXT_DIM);
        String right = "Copyright Mojang AB. Do not distribute!";
        RenderUtil.text(g, right, vw - RenderUtil.width(right) - 6, vh - 12, Theme.TEXT_DIM);

        Backend backend = MelneTra.get().backend();
        boolean pill = backend != null && backend.getState() != Backend.State.DISABLED;
        // The pill occupies y 6 to 22, so the switcher moves down to 26 while the pill is shown.
        accountSwitcher.render(g, 6, pill ? 26 : 6, moreOpen ? -1000 : mx, moreOpen ? -1000 : my);
        // Drawn last so the dimming overlay and panel cover everything else.
        drawMore(g, mx, my, delta);
    }

    // --- "More from MelneTra" modal -------------------------------------------------

    private record MoreLink(Identifier icon, String name, String caption, Button button) {
    }

    /**
     * Drives the modal's fade and a 10-unit slide. It keeps being drawn while it animates shut.
     */
    private final Animation moreAnim = new Animation(0f, 14f);
    private final Button moreClose = new Button("Close", Button.Style.SECONDARY, this::closeMore);
    /**
     * Filled once on demand by loadMoreLinks. If loading finds nothing, the list stays empty and
     * the next open tries again.
     */
    private final List<MoreLink> moreLinks = new ArrayList<>();
    private boolean moreOpen;

    /**
     * Panel bounds stored by drawMore for clickMore's outside-click test.
     */
    private int moreX;
    private int moreY;
    private int moreW;
    private int moreH;

    /** Right edge of the top-left status pill (read when placing the top-right
     * links so they never fall underneath it). */
    private int pillRight;
    /**
     * News card bounds from the last frame. A newsW of 0 means no card was drawn, which turns off
     * the click test in mouseClicked.
     */
    private int newsX;
    private int newsY;
    private int newsW;
    private int newsH;

    private void openMore() {
        // Loading waits until the modal is first opened, because it needs the resource manager.
        if (moreLinks.isEmpty()) loadMoreLinks();
        moreOpen = true;
        moreAnim.setTarget(1f);
    }

    private void closeMore() {
        moreOpen = false;
        moreAnim.setTarget(0f);
    }

    /** Fills the modal from the socials.json resource with the website and Discord
     * entries, in that order. An entry without a URL is still shown, with a disabled
     * "Coming soon" button. */
    private void loadMoreLinks() {
        Optional<Resource> resource = minecraft.getResourceManager().getResource(MelneTra.id("socials.json"));
        if (resource.isEmpty()) return;
        // Any parsing or shape error ends the loop and is logged, and the entries already added
        // remain.
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Looping over the wanted ids outside the JSON array fixes the row order, whatever
            // order the file uses. Only the first match per id is taken, because of the break.
            for (String wanted : List.of("website", "discord")) {
                for (JsonElement element : root.getAsJsonArray("links")) {
                    JsonObject o = element.getAsJsonObject();
                    if (!wanted.equals(str(o, "icon"))) continue;
                    String url = str(o, "url");
                    // A blank url gives a disabled "Coming soon". Otherwise the label is the
                    // entry's button text, or "Open" when that is blank.
                    String label = url.isBlank() ? "Coming soon" : (str(o, "button").isBlank() ? "Open" : str(o, "button"));
                    Button button = new Button(label, Button.Style.PRIMARY, () -> openLink(url));
                    button.setEnabled(!url.isBlank());
                    // The icon comes from the wanted id rather than from the JSON, so only these
                    // two textures are ever requested.
                    moreLinks.add(new MoreLink(MelneTra.id("textures/gui/social/" + wanted + ".png"),
                            str(o, "name"), str(o, "caption"), button));
                    break;
                }
            }
        } catch (Exception e) {
            MelneTra.LOGGER.warn("Could not read socials.json", e);
        }
    }

    private static String str(JsonObject o, String key) {
        // Returns "" for absent keys, JSON nulls, arrays and objects, so callers can call isBlank
        // without null checks. Numbers and booleans come back as their text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private void openLink(String url) {
        try {
            URI uri = new URI(url);
            // A relative URI has a null scheme, and both comparisons are false for it. So
            // "example.org" is rejected just like "ftp:" or "file:" links.
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException();
            }
            ConfirmLinkScreen.confirmLinkNow(this, uri);
        } catch (Exception e) {
            // Syntax errors and rejected schemes both end in the same error notification, which
            // shows the raw text.
            MelneTra.get().notifications().push("Invalid link", url, NotificationType.ERROR);
        }
    }

    private void drawMore(GuiGraphicsExtractor g, int mx, int my, float delta) {
        float a = Animation.easeOutCubic(moreAnim.get());
        // Once the closing animation is almost finished, nothing is drawn, not even the overlay.
        if (a < 0.01f) return;
        if (!moreOpen) { mx = -1000; my = -1000; } // keep rows inert while sliding shut

        g.fill(0, 0, vw, vh, ColorUtil.withAlpha(0, Math.round(150 * a)));

        int headerH = 34;
        int rows = Math.max(1, moreLinks.size());
        moreW = Math.min(MORE_W, vw - 16);
        // Header, rows of 44 with 6-unit gaps, and 10 of padding. Two links give 34 + 88 + 6 + 10
        // = 138. An empty list still reserves one row (88) for the placeholder text.
        moreH = headerH + rows * MORE_ROW_H + (rows - 1) * 6 + 10;
        moreX = (vw - moreW) / 2;
        // Starts 10 units low and rises to centre as a reaches 1.
        moreY = (vh - moreH) / 2 + Math.round((1f - a) * 10f);
        int px = moreX;
        int py = moreY;
        int pw = moreW;

        RenderUtil.shadow(g, px, py, pw, moreH, 6, 10, 0.5f * a);
        RenderUtil.roundedRect(g, px, py, pw, moreH, 6, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, px, py, pw, moreH, 6, Theme.BORDER);

        String more = "More from ";
        String brand = "MelneTra";
        RenderUtil.text(g, more, px + 10, py + 12, Theme.TEXT);
        RenderUtil.text(g, brand, px + 10 + RenderUtil.width(more), py + 12, Theme.accent());
        int closeW = moreClose.preferredWidth();
        moreClose.setBounds(px + pw - closeW - 8, py + 8, closeW, 16);
        moreClose.render(g, mx, my, delta);
        // One-unit divider just above the row area, inset by the border width.
        g.fill(px + 1, py + headerH - 2, px + pw - 1, py + headerH - 1, Theme.BORDER);

        if (moreLinks.isEmpty()) {
            RenderUtil.centeredText(g, "No links configured.", px + pw / 2, py + headerH + 16, Theme.TEXT_DIM);
            return;
        }

        int ry = py + headerH + 4;
        for (MoreLink link : moreLinks) {
            int rx = px + 8;
            int rw = pw - 16;
            // The whole row highlights even when the pointer is not over its button.
            boolean hover = RenderUtil.hovered(mx, my, rx, ry, rw, MORE_ROW_H);
            RenderUtil.roundedRect(g, rx, ry, rw, MORE_ROW_H, 4, hover ? Theme.CARD_HOVER : Theme.CARD);
            RenderUtil.roundedOutline(g, rx, ry, rw, MORE_ROW_H, 4, hover ? Theme.accent(160) : Theme.BORDER);

            int icon = 28;
            g.blit(RenderPipelines.GUI_TEXTURED, link.icon(), rx + 8, ry + (MORE_ROW_H - icon) / 2, 0, 0,
                    icon, icon, icon, icon);

            Button b = link.button();
            // At least 70 units wide, so short labels still give a usable target.
            int bw = Math.max(70, b.preferredWidth());
            b.setBounds(rx + rw - bw - 8, ry + 14, bw, 16);
            b.render(g, mx, my, delta);

            int textX = rx + 8 + icon + 8;
            // Name and caption get the space between the icon and the button, less a 6-unit gap,
            // and are trimmed to fit.
            int textW = b.x - 6 - textX;
            RenderUtil.text(g, RenderUtil.trim(link.name(), textW), textX, ry + 12, Theme.TEXT);
            RenderUtil.text(g, RenderUtil.trim(link.caption(), textW), textX, ry + 24, Theme.TEXT_DIM);
            ry += MORE_ROW_H + 6;
        }
    }

    private boolean clickMore(double mx, double my, int button) {
        // Returns true in every case, so no click reaches the menu behind the modal. A click
        // outside the panel closes it, and an empty spot inside does nothing.
        if (moreClose.mouseClicked(mx, my, button)) return true;
        for (MoreLink link : moreLinks) if (link.button().mouseClicked(mx, my, button)) return true;
        if (!RenderUtil.hovered(mx, my, moreX, moreY, moreW, moreH)) closeMore();
        return true;
    }

    private final Animation newsHover = new Animation(0f, 16f);

    /** Top-left status pill (backend connectivity, online count, update notice) and
     * the latest news card, both only while the backend is enabled. */
    private void drawOnline(GuiGraphicsExtractor g, int mx, int my, int columnX, int belowButtons) {
        // Reset every frame so a pill or card from an earlier frame cannot leave stale bounds once
        // the backend is disabled or the news runs out.
        newsW = 0;
        pillRight = 0;
        Backend backend = MelneTra.get().backend();
        if (backend == null || backend.getState() == Backend.State.DISABLED) return;

        // May be null, for instance before any status has been fetched. Each use below checks for
        // that.
        Models.Status status = backend.status().get();
        int dot;
        String text;
        switch (backend.getState()) {
            case ONLINE -> {
                dot = status != null && status.maintenance() ? Theme.WARNING : Theme.SUCCESS;
                text = status == null ? "Online"
                        : status.maintenance() ? "Maintenance" : status.onlinePlayers() + " online";
            }
            case CONNECTING -> {
                dot = Theme.WARNING;
                text = "Connecting...";
            }
            // Any state other than ONLINE and CONNECTING shows as Offline; DISABLED has already
            // returned above.
            default -> {
                dot = Theme.ERROR;
                text = "Offline";
            }
        }
        if (status != null && status.updateAvailable()) {
            // For example, "12 online · Update 1.4 available", with "required" in place of
            // "available" when the update is mandatory.
            text += " \u00b7 Update " + status.latestVersion()
                    + (status.updateRequired() ? " required" : " available");
        }
        // 15 units from the pill edge to the text start (dot included), plus 5 on the right.
        int pillW = RenderUtil.width(text) + 20;
        pillRight = 6 + pillW; // layout reads this to keep the top-right links clear of the pill
        RenderUtil.roundedRect(g, 6, 6, pillW, 16, 8, ColorUtil.withAlpha(0x0B0B0E, 170));
        RenderUtil.roundedOutline(g, 6, 6, pillW, 16, 8, Theme.BORDER);
        RenderUtil.circle(g, 14, 14, 3, dot);
        RenderUtil.text(g, text, 21, 10, status != null && status.updateAvailable() ? Theme.accent() : Theme.TEXT_SECONDARY);

        // Latest news card. Bottom-left when there is room beside the button column,
        // otherwise centred under the buttons.
        List<Models.NewsItem> news = backend.news().get();
        if (news == null || news.isEmpty()) return;
        Models.NewsItem item = news.getFirst();
        String label = "NEWS";
        int w = 170;
        int h = 52;
        int x;
        int y;
        // The card goes bottom-left when the gap left of the column can hold it. At vw 854,
        // columnX is 327, and 311 ≥ 176 passes. At vw 569, columnX is 184, 168 fails, and the card
        // is centred below the buttons instead.
        if (columnX - 16 >= w + 6) {
            x = 10;
            y = vh - h - 22;
        } else {
            if (belowButtons + 8 + h > vh - 18) return; // window too short to fit it cleanly
            w = Math.min(200, vw - 32);
            x = (vw - w) / 2;
            y = belowButtons + 8;
        }
        newsX = x;
        newsY = y;
        newsW = w;
        newsH = h;
        boolean hovered = RenderUtil.hovered(mx, my, x, y, w, h);
        // Eases a 0-to-1 hover value that blends the card's fill, outline and "Read more" colour.
        newsHover.setTarget(hovered ? 1f : 0f);
        float hv = newsHover.get();
        RenderUtil.roundedRect(g, x, y, w, h, 6, ColorUtil.withAlpha(ColorUtil.lerp(0x111116, 0x1C1C24, hv), 215));
        RenderUtil.roundedOutline(g, x, y, w, h, 6, ColorUtil.lerp(Theme.BORDER, Theme.accent(170), hv));
        RenderUtil.text(g, label, x + 8, y + 7, Theme.accent());
        // Inline markdown is reduced to plain text, then the title is trimmed to fit beside the
        // label.
        RenderUtil.text(g, RenderUtil.trim(InlineMarkdown.plain(item.title()), w - 16 - RenderUtil.width(label + " ")),
                x + 8 + RenderUtil.width(label + " "), y + 7, Theme.TEXT);
        if (item.summary() != null) {
            List<String> lines = RenderUtil.wrap(InlineMarkdown.plain(item.summary()), w - 16);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                // At most two summary lines are shown. The second gets "..." and is trimmed again
                // whenever the text ran longer.
                String line = i == 1 && lines.size() > 2 ? RenderUtil.trim(lines.get(i) + "...", w - 16) : lines.get(i);
                RenderUtil.text(g, line, x + 8, y + 20 + i * 10, Theme.TEXT_SECONDARY);
            }
        }
        RenderUtil.text(g, "Read more \u203a", x + 8, y + h - 11, ColorUtil.lerp(Theme.TEXT_DIM, Theme.accent(), hv));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Input arrives in physical pixels; everything below lives in the scaled canvas.
        double mx = event.x() / scale;
        double my = event.y() / scale;
        // While the modal is open, it receives every click.
        if (moreOpen) return clickMore(mx, my, event.button());
        // Left clicks go to the account switcher first.
        if (event.button() == 1 && accountSwitcher.mouseClicked(mx, my)) return true;
        // newsW is only non-zero when a card was drawn last frame, which needed an enabled
        // backend.
        if (newsW > 0 && RenderUtil.hovered(mx, my, newsX, newsY, newsW, newsH)) {
            // Open the news screen on the newest post.
            java.util.List<Models.NewsItem> news = MelneTra.get().backend().news().get();
            // A null slug is passed on when the news list has emptied since that frame.
            String slug = news == null || news.isEmpty() ? null : news.getFirst().slug();
            open(new NewsScreen(this, slug));
            return true;
        }
        // Clicks reach buttons even while the account switcher is open, once it declines the
        // click.
        for (Button b : buttons) {
            if (b.mouseClicked(mx, my, event.button())) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key 41 closes the modal first, then the account switcher.
        if (moreOpen && event.key() == 41) {
            closeMore();
            return true;
        }
        if (accountSwitcher.isOpen() && event.key() == 41) {
            accountSwitcher.close();
            return true;
        }
        // Other keys go unhandled here and do not reach the inherited key handler.
        return false;
    }
}
