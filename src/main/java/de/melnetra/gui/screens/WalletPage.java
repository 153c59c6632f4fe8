/*
 * Draws the EyCoins wallet page: a balance card, a daily-reward card with a claim button, an
 * optional advent-calendar banner and a scrollable transaction history, all read from the shared
 * Backend. onOpen asks the backend to load or refresh the profile, daily, wallet and advent data,
 * and render draws whatever those holders currently contain. render also records layout (list
 * bounds, banner rectangle, button bounds) that mouseClicked and mouseScrolled then hit-test
 * against, so input handling relies on the last frame's geometry. A successful claim stores the
 * gained amount and time, which renderBalance turns into a short fly-up effect.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.Coins;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The "EyCoins" page: balance, daily reward & transaction history.
 */
public class WalletPage extends Page {

    /**
     * Vertical space reserved for the page header; the cards start this far below y.
     */
    private static final int HEADER = 30;
    private static final int TOP_H = 92;     // balance card + daily card height
    private static final int ROW_H = 22;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault());

    /**
     * The handler is this::claim, but the button is relabelled, restyled and enabled or disabled
     * on every renderDaily frame.
     */
    private final Button claim = new Button("Claim", Button.Style.PRIMARY, this::claim);
    private final Button shop = new Button("Open shop", Button.Style.SECONDARY, WalletPage::openShop);
    /**
     * Eased copy of the balance so changes count up or down instead of jumping.
     */
    private final Animation shownCoins = new Animation(0, 6);
    /**
     * Stays false until the first balance render, so that render can snap the animation to the
     * real balance instead of starting from 0.
     */
    private boolean coinsKnown;
    /**
     * gained and gainedAt are written by the claim callback and read by renderBalance for the
     * fly-up text.
     */
    private int gained;
    private long gainedAt;

    private final Animation scroll = new Animation(0, 18);
    /**
     * Desired scroll offset in pixels; mouseScrolled changes it without bounds and renderHistory
     * clamps it to 0..maxScroll every frame.
     */
    private double targetScroll;
    /**
     * Set during render and reused by the mouse handlers and maxScroll.
     */
    private int listY, listH, contentHeight;

    private static final int BANNER_H = 24;
    /** {x, y, w, h} of the "Advent calendar" banner, or null when it isn't shown. */
    private int[] bannerRect;

    public WalletPage() {
        super("EyCoins", "●");
    }

    private static Backend backend() {
        return MelneTra.get().backend();
    }

    @Override
    public void onOpen() {
        // Nothing is requested while logged out; render then shows the login notice instead.
        Backend b = backend();
        if (!b.isLoggedIn()) return;
        // The profile is fetched only when it is neither present nor already loading, which avoids
        // duplicate requests on repeated opens.
        if (b.profile().get() == null && !b.profile().isLoading()) b.loadProfile();
        // Daily data and the wallet are refreshed only when older than 30 s, and the advent data
        // only when older than 60 s, so reopening the page quickly does not spam the backend.
        if (b.daily().isStale(30_000)) b.refreshDaily();
        if (b.transactions().isStale(30_000)) b.refreshWallet();
        if (b.advent().isStale(60_000)) b.refreshAdvent();
    }

    private static void openShop() {
        // The page switch happens only when the current screen is the ClickGUI; otherwise the
        // click does nothing.
        if (Minecraft.getInstance().gui.screen() instanceof ClickGUI gui) gui.showPage(CosmeticsPage.class);
    }

    private void claim() {
        backend().claimDaily(
                r -> {
                    // Recording the amount and timestamp starts the "+gained" animation drawn next
                    // to the balance.
                    gained = r.coins();
                    gainedAt = System.currentTimeMillis();
                    // The bonus suffix appears only for a positive bonus, e.g. coins 50 with bonus
                    // 10 gives "+50 EyCoins (incl. 10 bonus)".
                    String bonus = r.bonus() > 0 ? " (incl. " + r.bonus() + " bonus)" : "";
                    MelneTra.get().notifications().push("Daily reward",
                            "+" + r.coins() + " EyCoins" + bonus + " · day " + r.day() + " of your streak",
                            NotificationType.SUCCESS);
                },
                err -> MelneTra.get().notifications().push("EyCoins", err, NotificationType.ERROR));
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        Backend b = backend();
        drawHeader(g, "Claim coins every day and spend them on cosmetics");

        // Any non-null notice replaces the whole page, so the card code below can assume a
        // logged-in user with a loaded profile.
        String notice = notice(b);
        if (notice != null) {
            // Warning colour only for the actionable case of an online backend with nobody logged
            // in; every other notice is dimmed.
            int color = b.getState() == Backend.State.ONLINE && !b.isLoggedIn()
                    ? Theme.WARNING : Theme.TEXT_DIM;
            Coins.icon(g, x + width / 2, y + height / 2 - 18, 10);
            List<String> lines = RenderUtil.wrap(notice, Math.min(width - 8, 240));
            for (int i = 0; i < lines.size(); i++)
                RenderUtil.centeredText(g, lines.get(i), x + width / 2, y + height / 2 + i * 11, color);
            return;
        }

        int top = y + HEADER;
        // Balance card width is 36% of the page, clamped to 120..170: width 400 gives 144, width
        // 600 gives 170, and width 300 gives 120.
        int cw = Math.max(120, Math.min(170, Math.round(width * 0.36f)));
        renderBalance(g, mouseX, mouseY, x, top, cw, TOP_H, b);
        renderDaily(g, mouseX, mouseY, x + cw + 8, top, width - cw - 8, TOP_H, b);

        int hy = top + TOP_H + 8;
        // Cleared every frame so a click can only hit a banner that was actually drawn this frame.
        bannerRect = null;
        Models.Advent advent = b.advent().get();
        // Offer the banner only when clicking it leads somewhere.
        if (AdventPage.visible(advent) && hasAdventPage()) {
            renderAdventBanner(g, mouseX, mouseY, x, hy, width, advent);
            hy += BANNER_H + 8;
        } else {
            hy += 2;
        }
        // The 13 px gap leaves room for the "History" label drawn at hy.
        listY = hy + 13;
        listH = y + height - listY;
        // The history is skipped when not even one row fits, e.g. in a very short window.
        if (listH < ROW_H) return;
        RenderUtil.text(g, "History", x, hy, Theme.TEXT_SECONDARY);
        renderHistory(g, mouseX, mouseY, b);
    }

    private static boolean hasAdventPage() {
        return Minecraft.getInstance().gui.screen() instanceof ClickGUI cg
                && cg.hasPage(AdventPage.class);
    }

    /** The one-tap entry point from EyCoins to the advent-calendar page. */
    private void renderAdventBanner(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                    int bx, int by, int bw, Models.Advent advent) {
        // Stored for mouseClicked, which treats this area as the banner's click target.
        bannerRect = new int[]{ bx, by, bw, BANNER_H };
        boolean hover = RenderUtil.hovered(mouseX, mouseY, bx, by, bw, BANNER_H);
        Models.AdventDoor today = advent.openable();
        // Oscillates between 0 and 1 with a period of about 2.5 s and drives the border pulse
        // while a door is openable.
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 400.0));

        RenderUtil.roundedRect(g, bx, by, bw, BANNER_H, 6, hover ? Theme.CARD_HOVER : Theme.CARD);
        // A warm wash from the left edge to the middle of the banner.
        RenderUtil.horizontalGradient(g, bx + 1, by + 1, bw / 2, BANNER_H - 2,
                ColorUtil.withAlpha(AdventPage.RED, 34), ColorUtil.withAlpha(AdventPage.RED, 0));
        // The border pulses only while today's door can be opened; otherwise it is a static red
        // that brightens on hover.
        int border = today != null
                ? ColorUtil.lerp(ColorUtil.withAlpha(AdventPage.RED, 90), ColorUtil.withAlpha(AdventPage.RED, 210), pulse)
                : ColorUtil.withAlpha(AdventPage.RED, hover ? 150 : 70);
        RenderUtil.roundedOutline(g, bx, by, bw, BANNER_H, 6, border);

        int ty = by + 8;
        RenderUtil.text(g, "❄ Advent calendar", bx + 10, ty, AdventPage.RED);

        // The trailing action anchors the right edge; the status line yields its
        // remaining space to it so the two never collide.
        String action = today != null ? "Open door " + today.day() + " ›" : "Show ›";
        int aw = RenderUtil.width(action);
        RenderUtil.text(g, action, bx + bw - 10 - aw, ty,
                today != null || hover ? Theme.TEXT : Theme.TEXT_SECONDARY);

        String status;
        // The branches are tried in order: before the season, after it (not running), today's door
        // open, a known next-door time, then a plain count.
        if (advent.isBefore())
            status = "Opens on 1 December";
        else if (!advent.isRunning())
            status = advent.opened() + " of 24 doors opened";
        else if (today != null)
            status = "Today's door is waiting for you";
        else if (advent.nextDoorAt() != null)
            status = advent.opened() + "/24 · next door in " + Coins.until(advent.nextDoorAt());
        else
            status = advent.opened() + "/24";
        // The status starts after the 10 px padding, the title and an 8 px gap.
        int statusX = bx + 18 + RenderUtil.width("❄ Advent calendar");
        // The status ends 10 px before the action text, which itself sits 10 px from the right
        // edge, so trimming to this width keeps the two from overlapping.
        int statusW = bx + bw - 20 - aw - statusX;
        RenderUtil.text(g, RenderUtil.trim(status, statusW), statusX, ty, Theme.TEXT_SECONDARY);
    }

    private static void openAdvent() {
        SoundUtil.click();
        // hasPage is checked again here because the screen can differ from the one the banner was
        // drawn for.
        if (Minecraft.getInstance().gui.screen() instanceof ClickGUI gui && gui.hasPage(AdventPage.class))
            gui.showPage(AdventPage.class);
    }

    /** Why nothing is shown instead of the EyCoins view, or null when everything is fine. */
    private static String notice(Backend b) {
        // Connection state is checked first, then ban, login and profile, so the most basic
        // problem is the one reported.
        if (b.getState() == Backend.State.DISABLED)
            return "Turn on \"Online Services\" in the settings to use EyCoins.";
        if (b.getState() == Backend.State.CONNECTING) return "Connecting...";
        if (b.getState() == Backend.State.OFFLINE) return "The MelneTra backend is not reachable.";
        if (b.isBanned())
            return "This account is banned from MelneTra services"
                    + (b.banReason() != null ? ": " + b.banReason() : ".");
        if (!b.isLoggedIn())
            return "Log in with a premium Minecraft account to collect EyCoins.";
        // A missing profile shows its load error when there is one, otherwise a loading message.
        if (b.profile().get() == null)
            return b.profile().getError() != null ? "Could not load: " + b.profile().getError() : "Loading...";
        return null;
    }

    private void renderBalance(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int by, int bw, int bh,
                               Backend b) {
        // The profile is non-null here because render only reaches this method when notice
        // returned null.
        int coins = b.profile().get().coins();
        if (!coinsKnown) {
            shownCoins.snap(coins);
            coinsKnown = true;
        }
        shownCoins.setTarget(coins);
        int shown = Math.round(shownCoins.get());

        RenderUtil.roundedRect(g, bx, by, bw, bh, 8, Theme.CARD);
        // A gold tint fades out over the upper half of the card.
        RenderUtil.verticalGradient(g, bx + 1, by + 6, bw - 2, bh / 2,
                ColorUtil.withAlpha(Coins.GOLD, 26), ColorUtil.withAlpha(Coins.GOLD, 0));
        RenderUtil.roundedOutline(g, bx, by, bw, bh, 8,
                ColorUtil.withAlpha(Coins.GOLD, 70));

        RenderUtil.text(g, "Balance", bx + 10, by + 9, Theme.TEXT_DIM);

        // Big amount below the title, next to the coin icon.
        int cx = bx + 22;
        int cy = by + 40;
        RenderUtil.glow(g, cx, cy, 18, ColorUtil.withAlpha(Coins.GOLD, 70));
        Coins.icon(g, cx, cy, 10);

        // The amount is drawn at double size unless it is too wide: text 60 px wide is 120 px at
        // 2x, and with bw 150 the limit is 102, so the scale becomes 1.7; it never drops below 1.
        float scale = 2f;
        String amount = Coins.format(shown);
        int maxTextW = bw - 48;
        if (RenderUtil.width(amount) * scale > maxTextW)
            scale = Math.max(1f, maxTextW / (float) RenderUtil.width(amount));
        RenderUtil.scaledText(g, amount, cx + 16, cy - 4 * scale, scale, Coins.GOLD_LIGHT, true);

        // "+gained" flies up after claiming, fades out.
        long sinceGain = System.currentTimeMillis() - gainedAt;
        // Over 1600 ms the text rises 12 px and fades from alpha 255 towards 0, clamped to at
        // least 4.
        if (gained > 0 && sinceGain < 1600) {
            float t = sinceGain / 1600f;
            int alpha = Math.round(255 * (1 - t));
            // The text is placed 4 px right of the scaled amount.
            RenderUtil.text(g, "+" + gained,
                    cx + 16 + Math.round(RenderUtil.width(amount) * scale) + 4,
                    Math.round(cy - 10 - t * 12),
                    ColorUtil.withAlpha(Theme.SUCCESS, Math.max(4, alpha)));
        }

        // The shop button is pinned 24 px above the card's bottom edge, mirroring the claim button
        // in the daily card.
        shop.setBounds(bx + 10, by + bh - 24, bw - 20, 16);
        shop.render(g, mouseX, mouseY, 0);
    }

    private void renderDaily(GuiGraphicsExtractor g, int mouseX, int mouseY, int dx, int dy, int dw, int dh,
                             Backend b) {
        RenderUtil.roundedRect(g, dx, dy, dw, dh, 8, Theme.CARD);
        RenderUtil.roundedOutline(g, dx, dy, dw, dh, 8, Theme.BORDER);

        RenderUtil.text(g, "Daily reward", dx + 10, dy + 9, Theme.TEXT_DIM);

        Models.Daily daily = b.daily().get();
        // While daily data is missing, the card shows only its title and a loading or error note,
        // and the claim button is neither laid out nor drawn.
        if (daily == null) {
            String note = b.daily().getError() != null ? "Could not load: " + b.daily().getError() : "Loading...";
            RenderUtil.text(g, RenderUtil.trim(note, dw - 20), dx + 10, dy + 30, Theme.TEXT_SECONDARY);
            return;
        }

        // Streak badge top right.
        boolean claimable = daily.claimable();
        // A streak of 0 reads "No streak" and is drawn in the secondary colour instead of gold.
        String streakText = daily.streak() == 0 ? "No streak" : "Streak: " + daily.streak();
        // Drop the best streak rather than truncate it when the card is too
        // narrow for both numbers.
        String bestText = " · best " + daily.bestStreak();
        // The badge room is the card width minus padding, the title width and an 8 px gap.
        int badgeRoom = dw - 20 - RenderUtil.width("Daily reward") - 8;
        // The best-streak part is dropped when it is zero or when it would not fit together with
        // the streak text.
        if (daily.bestStreak() <= 0 || RenderUtil.width(streakText + bestText) > badgeRoom) bestText = "";
        String badge = RenderUtil.trim(streakText, badgeRoom);
        int badgeW = RenderUtil.width(badge + bestText);
        int tx = dx + dw - 10 - badgeW;
        RenderUtil.text(g, badge, tx, dy + 9,
                daily.streak() > 0 ? 0xFFFBBF24 : Theme.TEXT_SECONDARY);
        if (!bestText.isEmpty())
            RenderUtil.text(g, bestText, tx + RenderUtil.width(badge), dy + 9, Theme.TEXT_DIM);

        // Day boxes; without known upcoming days only the next reward is shown.
        List<Models.DailyReward> shown = daily.upcoming().isEmpty()
                ? List.of(daily.next()) : daily.upcoming();
        int gap = 4;
        // As many 34 px boxes with 4 px gaps as fit, but at least 3 and never more than there are
        // rewards: dw 300 gives (280+4)/38 = 7 boxes of (280-24)/7 = 36 px; dw 100 still gives 3
        // boxes of 24 px.
        int visible = Math.min(shown.size(), Math.max(3, (dw - 20 + gap) / (34 + gap)));
        int boxW = (dw - 20 - (visible - 1) * gap) / visible;
        int boxY = dy + 23;
        int boxH = 36;
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 300.0));

        for (int i = 0; i < visible; i++) {
            Models.DailyReward day = shown.get(i);
            int bx = dx + 10 + i * (boxW + gap);
            // The first box is always the next reward, which is the one the claim button refers
            // to.
            boolean isNext = i == 0;
            boolean bonus = day.bonus() > 0;

            // The next box pulses in the accent colour only while claimable; bonus days get a gold
            // border, and other days the plain border.
            int border = isNext && claimable
                    ? ColorUtil.lerp(Theme.accent(150), Theme.accent(), pulse)
                    : bonus ? ColorUtil.withAlpha(Coins.GOLD, 140) : Theme.BORDER;
            int fill = isNext && claimable ? Theme.accent(40)
                    : bonus ? ColorUtil.withAlpha(Coins.GOLD, 24) : Theme.ELEMENT;
            RenderUtil.roundedRect(g, bx, boxY, boxW, boxH, 5, fill);
            RenderUtil.roundedOutline(g, bx, boxY, boxW, boxH, 5, border);

            String head = isNext ? (claimable ? "Today" : "Next") : "Day " + day.day();
            // The heading drops to 0.6 scale when it would not fit at 0.75 within the box width
            // minus 4.
            float headScale = RenderUtil.width(head) * 0.75f > boxW - 4 ? 0.6f : 0.75f;
            RenderUtil.scaledText(g, head,
                    bx + (boxW - RenderUtil.width(head) * headScale) / 2f, boxY + 4, headScale,
                    isNext ? Theme.TEXT : Theme.TEXT_DIM, false);
            int amountW = Coins.amountWidth(day.coins());
            // The amount with its coin icon needs at least its width plus 2 px of box.
            if (amountW <= boxW - 2) {
                Coins.amount(g, day.coins(), bx + (boxW - amountW) / 2, boxY + 15,
                        bonus ? Coins.GOLD_LIGHT : Theme.TEXT);
            } else {
                // Too small for icon + count: drop to plain text rather than
                // letting the amount spill into the neighbouring box.
                String plain = Coins.format(day.coins());
                RenderUtil.text(g, plain, bx + (boxW - RenderUtil.width(plain)) / 2, boxY + 15,
                        bonus ? Coins.GOLD_LIGHT : Theme.TEXT);
            }
            if (bonus) {
                RenderUtil.scaledText(g, "BONUS", bx + (boxW - RenderUtil.width("BONUS") * 0.55f) / 2f,
                        boxY + 27, 0.55f, Coins.GOLD, false);
            }
        }

        // Action button at the card bottom.
        int by = dy + dh - 24;
        // The button is repositioned every frame, so its hit area follows the current card size.
        claim.setBounds(dx + 10, by, dw - 20, 16);
        if (claimable) {
            claim.label(b.isClaiming() ? "Claiming..."
                    : "Claim " + Coins.format(daily.next().coins()) + " EyCoins")
                    .style(Button.Style.PRIMARY);
            // Disabled while a claim is in flight, which prevents double claims from repeated
            // clicks.
            claim.setEnabled(!b.isClaiming());
        } else {
            // A reward that is not yet claimable shows the countdown on a disabled secondary
            // button.
            claim.label("Next reward in " + Coins.until(daily.nextClaimAt())).style(Button.Style.SECONDARY);
            claim.setEnabled(false);
        }
        claim.render(g, mouseX, mouseY, 0);
    }

    private int maxScroll() {
        // Zero when all rows fit, so scrolling is then pinned at the top.
        return Math.max(0, contentHeight - listH);
    }

    private void renderHistory(GuiGraphicsExtractor g, int mouseX, int mouseY, Backend b) {
        List<Models.CoinTransaction> txs = b.transactions().get();
        // An empty list says there are no bookings, a null list shows the load error if there is
        // one, and otherwise a loading note.
        if (txs == null || txs.isEmpty()) {
            String note = txs != null ? "No bookings yet. Claim your first daily reward!"
                    : b.transactions().getError() != null ? "Could not load: " + b.transactions().getError()
                    : "Loading...";
            RenderUtil.text(g, RenderUtil.trim(note, width), x, listY + 4, Theme.TEXT_DIM);
            return;
        }

        // contentHeight is recomputed only here; maxScroll and the scroll handler rely on its last
        // value.
        contentHeight = txs.size() * ROW_H;
        targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll));
        scroll.setTarget((float) targetScroll);
        int offset = Math.round(scroll.get());
        boolean scrollable = contentHeight > listH;
        // Rows are 7 px narrower when a scrollbar is shown, leaving room for the 3 px track at the
        // right edge.
        int rowW = width - (scrollable ? 7 : 0);

        // The scissor clips rows that are partly scrolled out of the list area.
        g.enableScissor(x, listY, x + width, listY + listH);
        for (int i = 0; i < txs.size(); i++) {
            int ry = listY + i * ROW_H - offset;
            // Rows entirely above or below the visible area are skipped without drawing.
            if (ry + ROW_H < listY || ry > listY + listH) continue;

            Models.CoinTransaction tx = txs.get(i);
            // The hover area is limited to the visible part of a row, so a row cut off at the top
            // or bottom only reacts where it is shown.
            boolean hovered = RenderUtil.hovered(mouseX, mouseY, x, Math.max(ry, listY), rowW,
                    ry + ROW_H - 2 - Math.max(ry, listY))
                    && mouseY < listY + listH;
            RenderUtil.roundedRect(g, x, ry, rowW, ROW_H - 2, 4, hovered ? Theme.CARD_HOVER : Theme.CARD);

            // Type bar on the left edge.
            int stripe = reasonColor(tx.reason());
            RenderUtil.roundedRect(g, x + 6, ry + 5, 3, ROW_H - 12, 1, stripe);

            // Amount right aligned with leading sign.
            String amount = (tx.amount() > 0 ? "+" : "") + Coins.format(tx.amount());
            // Positive amounts are green with a "+", negative ones red (their sign comes from the
            // formatted number), and zero uses the secondary colour.
            int amountColor = tx.amount() > 0 ? Theme.SUCCESS : tx.amount() < 0 ? Theme.ERROR : Theme.TEXT_SECONDARY;
            int amountW = RenderUtil.width(amount);
            String when = date(tx.createdAt());
            int whenW = RenderUtil.width(when);
            int right = x + rowW - 8;
            RenderUtil.text(g, amount, right - amountW, ry + 6, amountColor);
            Coins.icon(g, right - amountW - 7, ry + 10, 3);
            // Date sits 16 px left of the amount, with the coin icon drawn in that gap.
            RenderUtil.text(g, when, right - amountW - 16 - whenW, ry + 6, Theme.TEXT_DIM);

            // Left: description.
            String label = reasonLabel(tx.reason());
            String note = (tx.note() != null && !tx.note().isBlank()) ? "  " + tx.note() : "";
            // Description space runs from the text start to 6 px before the date, which ends 16 px
            // left of the amount.
            int leftMax = (right - amountW - 22 - whenW) - (x + 14);
            RenderUtil.text(g, RenderUtil.trim(label, leftMax), x + 14, ry + 6, Theme.TEXT);
            int labelW = RenderUtil.width(label);
            // The note is drawn only when at least 10 px remain after the label.
            if (!note.isEmpty() && labelW + 10 < leftMax)
                RenderUtil.text(g, RenderUtil.trim(note, leftMax - labelW), x + 14 + labelW, ry + 6, Theme.TEXT_SECONDARY);
        }
        g.disableScissor();

        if (scrollable) {
            int trackH = listH;
            // The thumb is sized to the visible fraction, with a minimum of 16 px: listH 110 and
            // contentHeight 220 give 55.
            int thumbH = Math.max(16, Math.round(trackH * (trackH / (float) contentHeight)));
            // The thumb moves proportionally to the offset: with maxScroll 110 and offset 55 it
            // sits (110 - 55) * 0.5 = 27.5, rounded to 28 px down the track.
            int thumbY = listY + Math.round((trackH - thumbH) * (offset / (float) Math.max(1, maxScroll())));
            RenderUtil.roundedRect(g, x + width - 3, listY, 3, trackH, 1, Theme.ELEMENT);
            RenderUtil.roundedRect(g, x + width - 3, thumbY, 3, thumbH, 1, Theme.accent(180));
        }
    }

    private static String reasonLabel(String reason) {
        return switch (reason) {
            case "daily" -> "Daily reward";
            case "purchase" -> "Bought";
            case "renewal" -> "Renewed";
            case "admin" -> "From the MelneTra team";
            case "giveaway" -> "Giveaway";
            case "advent" -> "Advent calendar";
            // Unknown reasons are shown as they are, and an empty reason falls back to "Booking".
            default -> reason.isEmpty() ? "Booking" : reason;
        };
    }

    private static int reasonColor(String reason) {
        return switch (reason) {
            case "daily" -> 0xFFFBBF24;
            case "purchase", "renewal" -> Theme.accent();
            case "giveaway" -> 0xFFF472B6;
            case "advent" -> 0xFFEF4444;
            // Unlisted reasons, admin included, share the default green stripe.
            default -> 0xFF34D399;
        };
    }

    /**
     * Formats an ISO-8601 instant as day.month. hour:minute in the system time zone.
     */
    private static String date(String iso) {
        try {
            return DATE.format(Instant.parse(iso));
        } catch (Exception e) {
            // An unparseable timestamp yields an empty date, so the row simply shows no date.
            return "";
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a notice replaces the page, the buttons and banner are not laid out for this
        // frame, so clicks are ignored.
        if (notice(backend()) != null) return false;
        if (claim.mouseClicked(mouseX, mouseY, button)) return true;
        if (shop.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 1 && bannerRect != null
                && RenderUtil.hovered(mouseX, mouseY, bannerRect[0], bannerRect[1], bannerRect[2], bannerRect[3])) {
            openAdvent();
            return true;
        }
        return false;
    }

    /**
     * Each scroll step moves the list by 30 px; a positive delta moves towards the top, and the
     * offset is clamped on the next render.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Only scrolling over the history area is consumed, so other handlers can react to scrolls
        // elsewhere.
        if (!RenderUtil.hovered(mouseX, mouseY, x, listY, width, listH)) return false;
        targetScroll -= delta * 30;
        return true;
    }
}
