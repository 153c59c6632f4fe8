/*
 * Reads a list of social links from a JSON resource once, turns each entry into a Link record with
 * its own button, and draws them as cards in a centred panel. renderScaled does all layout on
 * every frame. It writes viewTop, viewBottom and maxScroll, which card, onClick and onScroll then
 * read, so clicks and scrolling act on the layout of the last frame drawn. onScroll only moves
 * targetScroll. The next render clamps it, and the scroll Animation carries the drawn offset
 * toward it.
 */
package de.melnetra.gui.screens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.MelneTra;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;

import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Social links screen: a rainbow title, a scrollable grid of up to three
 * columns, and one card per link that shows an icon, a name, a short caption
 * and a button that opens the URL through {@link ConfirmLinkScreen}.
 *
 * The list comes from {@code socials.json} and the icons from
 * {@code textures/gui/social/<icon>.png}. A card whose URL is empty gets a
 * disabled "Coming soon" button, and an {@code icon} id that is not made of
 * lowercase letters, digits and underscores falls back to the website icon.
 */
public class SocialScreen extends EyScreen {

    private static final String TITLE = "Unsere Social Medias";
    private static final int CARD_W = 128;
    private static final int CARD_H = 124;
    private static final int GAP = 10;
    private static final int ICON = 40;

    /**
     * Each card keeps its Button, so the bounds that card sets while drawing are the same bounds
     * onClick tests.
     */
    private record Link(Identifier icon, String name, String caption, String url, Button button) {
    }

    private final Screen parent;
    private final List<Link> links = new ArrayList<>();

    private final Button close = new Button("Schliessen", Button.Style.SECONDARY, this::onClose);

    private final Animation scroll = new Animation(0F, 18F);
    /**
     * Can leave the range 0..maxScroll after onScroll; it is clamped on the next render.
     */
    private double targetScroll;
    /**
     * These four fields stay 0 until the first render that has links.
     */
    private int maxScroll;
    private int viewTop;
    private int viewBottom;

    public SocialScreen(Screen parent) {
        super("Social Links");
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Loading happens only while the list is empty, so a later init keeps the same buttons. A
        // missing or empty file is looked up again on each init.
        if (links.isEmpty()) {
            load();
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void load() {
        // With no resource the list stays empty and the panel shows "No links configured."
        Optional<Resource> resource = minecraft.getResourceManager().getResource(MelneTra.id("socials.json"));
        if (resource.isEmpty()) {
            return;
        }
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("links")) {
                JsonObject o = element.getAsJsonObject();
                String url = string(o, "url");
                // A blank URL always gives "Coming soon". Otherwise the "button" text is used, or
                // "Open" when that text is blank or missing.
                String label = url.isBlank() ? "Coming soon"
                        : (string(o, "button").isBlank() ? "Open" : string(o, "button"));
                Button button = new Button(label, Button.Style.PRIMARY, () -> open(url));
                button.setEnabled(!url.isBlank());
                // An id such as "X-Logo" fails the pattern and falls back to the website icon.
                String icon = string(o, "icon").matches("[a-z0-9_]+") ? string(o, "icon") : "website";
                links.add(new Link(
                        MelneTra.id("textures/gui/social/" + icon + ".png"),
                        string(o, "name"), string(o, "caption"), url, button));
            }
        } catch (Exception e) {
            // A missing "links" array, a non-object entry or malformed JSON lands here. Entries
            // added before the failure stay in the list.
            MelneTra.LOGGER.warn("Could not read socials.json", e);
        }
    }

    private static String string(JsonObject o, String key) {
        // Missing keys, JSON null, arrays and objects give ""; numbers and booleans come back as
        // their text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private void open(String url) {
        try {
            // Only http and https links are opened; anything else is reported as invalid.
            URI uri = new URI(url);
            // A URI without a scheme, such as "example.com", has a null scheme and is rejected
            // here too. Syntax errors reach the same catch.
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException();
            }
            ConfirmLinkScreen.confirmLinkNow(this, uri);
        } catch (Exception e) {
            MelneTra.get().notifications().push("Invalid link", url, NotificationType.ERROR);
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        float o = Animation.easeOutCubic(openAnimation.get());

        // Fits as many columns as the width allows, from 1 to 3. With vw=400 that is
        // (400-40+10)/138 = 2; with vw=460 it is 430/138 = 3.
        int columns = Math.max(1, Math.min(3, (vw - 40 + GAP) / (CARD_W + GAP)));
        // Ceiling division: 5 links in 2 columns give 3 rows, and 0 links still give 1 row.
        int rows = Math.max(1, (links.size() + columns - 1) / columns);

        int gridW = columns * CARD_W + (columns - 1) * GAP;
        int closeW = close.preferredWidth();
        // The width must hold the grid plus 16 on each side, or the title at double size with room
        // for the close button on both sides. It is capped at vw-16.
        int pw = Math.min(vw - 16, Math.max(gridW + 32,
                Math.round(RenderUtil.width(TITLE) * 2F) + 2 * (closeW + 16)));
        int headerH = 52;
        // Capped at vh-24; content taller than that scrolls instead.
        int ph = Math.min(vh - 24, headerH + rows * CARD_H + (rows - 1) * GAP + 16);
        int px = (vw - pw) / 2;
        // The panel slides up 10 pixels into place as the open animation runs.
        int py = (vh - ph) / 2 + Math.round((1F - o) * 10F);

        RenderUtil.shadow(g, px, py, pw, ph, 6, 10, 0.5F * o);
        RenderUtil.roundedRect(g, px, py, pw, ph, 6, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, px, py, pw, ph, 6, Theme.BORDER);

        // Rainbow title + subtitle.
        float titleScale = Math.max(1F, Math.min(2F,
                (pw - 2F * (closeW + 14)) / RenderUtil.width(TITLE)));
        rainbowTitle(g, px + pw / 2F, py + 22 - 4F * titleScale, titleScale);
        String sub = "Folge MelneTra und verpasse nichts";
        RenderUtil.centeredText(g, sub, px + pw / 2, py + 34, Theme.TEXT_SECONDARY);

        close.setBounds(px + pw - closeW - 8, py + 8, closeW, 16);
        close.render(g, mx, my, delta);

        g.fill(px + 1, py + headerH - 2, px + pw - 1, py + headerH - 1, Theme.BORDER);

        if (links.isEmpty()) {
            RenderUtil.centeredText(g, "No links configured.", px + pw / 2, py + headerH + 20, Theme.TEXT_DIM);
            return;
        }

        viewTop = py + headerH;
        viewBottom = py + ph - 4;
        // The view stops 4 pixels above the panel's bottom edge, which keeps 4 of the 8 padding.
        int contentH = rows * CARD_H + (rows - 1) * GAP + 12;
        maxScroll = Math.max(0, contentH - (viewBottom - viewTop));
        // Clamped here rather than in onScroll, so a shrinking window also pulls the scroll back
        // into range.
        targetScroll = Math.max(0, Math.min(maxScroll, targetScroll));
        scroll.setTarget((float) targetScroll);
        int offset = Math.round(scroll.get());

        // Cards scrolled past the header or the bottom edge are clipped to the view.
        g.enableScissor(px + 1, viewTop, px + pw - 1, viewBottom);
        int gx = px + (pw - gridW) / 2;
        int gy = viewTop + 8 - offset;
        for (int i = 0; i < links.size(); i++) {
            int col = i % columns;
            int row = i / columns;
            // Centre a partial last row instead of leaving it left-aligned.
            int inRow = Math.min(columns, links.size() - row * columns);
            // With 3 columns gridW is 404, so a single card on the last row is shifted by
            // (404-128)/2 = 138.
            int rowX = gx + (gridW - (inRow * CARD_W + (inRow - 1) * GAP)) / 2;
            card(g, links.get(i), rowX + col * (CARD_W + GAP),
                    gy + row * (CARD_H + GAP), mx, my, delta, viewTop, viewBottom);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int viewH = viewBottom - viewTop - 8;
            // The bar height matches the visible share, with a minimum of 16. viewH=192 and
            // contentH=270 give round(136.5) = 137.
            int barH = Math.max(16, Math.round(viewH * ((float) viewH / contentH)));
            // The bar moves from the top of the track at offset 0 to the bottom at maxScroll.
            int barY = viewTop + 4 + Math.round((viewH - barH) * ((float) offset / maxScroll));
            RenderUtil.roundedRect(g, px + pw - 7, viewTop + 4, 3, viewH, 1, Theme.ELEMENT);
            RenderUtil.roundedRect(g, px + pw - 7, barY, 3, barH, 1, Theme.accent(180));
        }
    }

    private void card(GuiGraphicsExtractor g, Link link, int x, int y, int mx, int my,
            float delta, int viewTop, int viewBottom) {
        // The pointer must also be inside the view, because clipped parts of a card are not drawn.
        boolean hover = RenderUtil.hovered(mx, my, x, y, CARD_W, CARD_H)
                && my >= viewTop && my < viewBottom;
        RenderUtil.roundedRect(g, x, y, CARD_W, CARD_H, 4, hover ? Theme.CARD_HOVER : Theme.CARD);
        RenderUtil.roundedOutline(g, x, y, CARD_W, CARD_H, 4,
                hover ? Theme.accent(160) : Theme.BORDER);
        int cx = x + CARD_W / 2;
        // The icon lifts by one pixel while the card is hovered.
        int iconY = y + 10 - (hover ? 1 : 0);
        g.blit(RenderPipelines.GUI_TEXTURED, link.icon(), cx - ICON / 2, iconY, 0F, 0F, ICON, ICON, ICON, ICON);

        RenderUtil.centeredText(g, RenderUtil.trim(link.name(), CARD_W - 12), cx, y + 56, Theme.TEXT);
        List<String> caption = RenderUtil.wrap(link.caption(), CARD_W - 14);
        for (int i = 0; i < Math.min(2, caption.size()); i++) {
            RenderUtil.centeredText(g, caption.get(i), cx, y + 69 + i * 10, Theme.TEXT_DIM);
        }

        // Place the link's button at the bottom of its card.
        Button b = link.button();
        // The button keeps its preferred width, held between 80 and 108 pixels.
        int bw = Math.min(108, Math.max(80, b.preferredWidth()));
        b.setBounds(cx - bw / 2, y + CARD_H - 24, bw, 16);
        // A button not fully inside the visible area gets no hover.
        boolean visible = b.y >= viewTop && b.y + b.height <= viewBottom;
        // Passing a far-off pointer position keeps a partly clipped button from showing hover.
        b.render(g, visible ? mx : -1000, visible ? my : -1000, delta);
    }

    /** Draws the title with a rotating rainbow, a colour per letter. */
    private void rainbowTitle(GuiGraphicsExtractor g, float centerX, float y, float scale) {
        float x = centerX - RenderUtil.width(TITLE) * scale / 2F;
        // The colours cycle every 4 seconds, and each letter is 0.045 of the hue circle ahead of
        // the one before.
        float time = (System.currentTimeMillis() % 4000L) / 4000F;
        for (int i = 0; i < TITLE.length(); i++) {
            String c = String.valueOf(TITLE.charAt(i));
            float hue = (time + i * 0.045F) % 1F;
            // Forces full alpha on the colour.
            int colour = ColorUtil.hsvToRgb(hue, 0.7F, 1F) | 0xFF000000;
            RenderUtil.scaledText(g, c, x, y, scale, colour, true);
            x += RenderUtil.width(c) * scale;
        }
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The close button is tested first because it sits in the header, outside the card view.
        if (close.mouseClicked(mx, my, button)) {
            return true;
        }
        for (Link link : links) {
            Button b = link.button();
            // A click outside the view is skipped, so a button scrolled out of sight cannot be
            // pressed.
            if (my < viewTop || my >= viewBottom) {
                continue;
            }
            if (b.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        // Returns false when everything fits, which leaves the event unconsumed.
        if (maxScroll <= 0) {
            return false;
        }
        // Each unit of wheel movement is 24 pixels; a positive amount scrolls toward the top.
        targetScroll -= amount * 24;
        return true;
    }
}
