/*
 * Draws a 24-door calendar whose data comes from the backend's cached advent state. Doors are
 * placed in a scattered order and sized by picking the grid shape with the largest cells. render
 * redraws everything each frame and records each slot's rectangle in doorRects, and mouseClicked
 * hit-tests against those rectangles, so clicks depend on the last render. Opening a door goes
 * through the backend with success and error callbacks. The success callback stores the reward,
 * door and time, which drive the door-swing animation and the timed reward popup.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models;
import de.melnetra.gui.Coins;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The advent calendar: 24 doors with EyCoins and cosmetics behind them, one door a day.
 */
public class AdventPage extends Page {

    /** Height of the page header above the calendar card. */
    private static final int HEADER = 30;

    /** Door order (day) in the grid, scattered. */
    private static final int[] ORDER = {7, 15, 2, 21, 11, 18, 4, 24, 13, 9, 1, 19, 16, 6, 22, 3, 12, 20, 8, 14, 23, 5, 17, 10};

    /** How long before the start the calendar is already shown. */
    private static final long TEASER_MS = 7L * 86_400_000L;

    public static final int RED = 0xFFDC2626;
    public static final int GREEN = 0xFF15803D;

    /** Duration of the opening swing of a freshly opened door. */
    private static final long DOOR_SWING_MS = 550L;
    /** How long the reward popup stays visible. */
    private static final long REVEAL_MS = 4000L;

    private final int[][] doorRects = new int[ORDER.length][]; // x, y, w, h per grid slot for the hit test
    /**
     * Day of the most recently opened door, paired with freshAt (its open time in ms) to animate
     * that door's swing and time the popup.
     */
    private int freshDoor;
    private long freshAt;
    /**
     * Reward shown in the popup. While it is non-null, door hovering is suppressed and the next
     * handled click only dismisses it.
     */
    private Models.AdventReward revealed;

    public AdventPage() {
        super("Advent calendar", "\u2744");
    }

    private static Backend backend() {
        return MelneTra.get().backend();
    }

    /** The calendar appears a week before the start and always afterwards, as long as it has doors. */
    public static boolean visible(Models.Advent a) {
        // Needs data with at least one door. Before the start, it shows only within the last 7
        // days, so 3 days before the start it shows and 8 days before it does not.
        return a != null
                && !a.doors().isEmpty()
                && (!a.isBefore() || a.millisToStart() <= TEASER_MS);
    }

    /** Whether the calendar should be reachable: the server decides; without data the date is used. */
    public static boolean inSeason() {
        Models.Advent a = backend().advent().get();
        if (a != null) {
            return visible(a);
        }
        // Without server data, the local date decides: from 24 November through the end of
        // December.
        LocalDate d = LocalDate.now();
        return d.getMonthValue() == 12 || (d.getMonthValue() == 11 && d.getDayOfMonth() >= 24);
    }

    /** Whether a door can be opened right now. */
    public static boolean doorWaiting() {
        Backend b = backend();
        Models.Advent a = b.advent().get();
        // True only when logged in, data is loaded and the data reports an openable door.
        return b.isLoggedIn() && a != null && a.openable() != null;
    }

    @Override
    public void onOpen() {
        Backend b = backend();
        // Refreshes only when logged in and the cached data is older than 60 s, so reopening the
        // page quickly does not refetch.
        if (b.isLoggedIn() && b.advent().isStale(60_000L)) {
            b.refreshAdvent();
        }
    }

    private void openDoor(Models.AdventDoor door) {
        SoundUtil.click();
        // On success, the callback records the door and time before the popup and swing read them,
        // and the notification text distinguishes a duplicate cosmetic converted to coins. On
        // failure, the backend's message is shown as an error notification.
        backend().openAdventDoor(door.day(), reward -> {
            freshDoor = door.day();
            freshAt = System.currentTimeMillis();
            revealed = reward;
            String text = reward.duplicate()
                    ? "You already own that cosmetic, so you get " + reward.coins() + " EyCoins instead"
                    : "You got " + reward.describe() + "!";
            MelneTra.get().notifications().push(
                    "Door " + door.day() + " opened", text, NotificationType.SUCCESS);
        }, message -> MelneTra.get().notifications().push(
                "Advent calendar", message, NotificationType.ERROR));
    }

    /**
     * Checks run in order: service state first, then ban, login and loaded data. The first match
     * wins, so a banned account still sees "Connecting..." while connecting. Returns null only
     * when the user is logged in and advent data is present, which render and mouseClicked rely
     * on.
     */
    private static String notice(Backend b) {
        if (b.getState() == Backend.State.DISABLED) {
            return "Turn on \"Online Services\" in the settings to use the advent calendar.";
        }
        if (b.getState() == Backend.State.CONNECTING) {
            return "Connecting...";
        }
        if (b.getState() == Backend.State.OFFLINE) {
            return "The MelneTra backend is not reachable.";
        }
        if (b.isBanned()) {
            return "This account is banned from MelneTra services"
                    + (b.banReason() != null ? ": " + b.banReason() : ".");
        }
        if (!b.isLoggedIn()) {
            return "Log in with a premium Minecraft account to open the advent calendar.";
        }
        if (b.advent().get() == null) {
            return b.advent().getError() != null
                    ? "Could not load: " + b.advent().getError()
                    : "Loading...";
        }
        return null;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Backend b = backend();
        Models.Advent a = b.advent().get();
        // Clears last frame's hit rectangles. When the notice branch returns early, all slots stay
        // null and clicks hit no door.
        Arrays.fill(doorRects, null);

        drawHeader(g, subtitle(a));
        String notice = notice(b);
        if (notice != null) {
            // Uses the warning colour only for the "online but not logged in" case; every other
            // notice is dimmed.
            int color = b.getState() == Backend.State.ONLINE && !b.isLoggedIn() ? Theme.WARNING : Theme.TEXT_DIM;
            RenderUtil.scaledText(g, "\u2744", x + width / 2f - RenderUtil.width("\u2744"), y + height / 2f - 26, 2f,
                    ColorUtil.withAlpha(RED, 200), false);
            List<String> lines = RenderUtil.wrap(notice, Math.min(width - 8, 240));
            for (int i = 0; i < lines.size(); i++) {
                RenderUtil.centeredText(g, lines.get(i), x + width / 2, y + height / 2 + i * 11, color);
            }
            return;
        }

        long now = System.currentTimeMillis();
        Models.AdventDoor today = a.openable();
        int cx = x;
        int cy = y + HEADER;
        int cw = width;
        int ch = height - HEADER;
        drawCard(g, cx, cy, cw, ch, today != null, now);

        // top line: status on the left, collected coins and opened count on the right
        String right = a.opened() + "/24";
        int collected = a.collectedCoins();
        // The right block is measured before drawing so the left status text can be trimmed to end
        // 8 px before it.
        int rightW = RenderUtil.width(right) + (collected > 0 ? 14 + Coins.amountWidth(collected) : 0);
        int rightStart = cx + cw - 10 - rightW;
        int rx = rightStart;
        if (collected > 0) {
            Coins.amount(g, collected, rx, cy + 9, Coins.GOLD_LIGHT);
            rx += Coins.amountWidth(collected) + 14;
        }
        RenderUtil.text(g, right, rx, cy + 9, Theme.TEXT);
        // The status is trimmed to rightStart - cx - 18: 10 px left margin plus an 8 px gap before
        // the right block.
        RenderUtil.text(g, RenderUtil.trim(status(a, today), rightStart - cx - 18), cx + 10, cy + 9,
                today != null ? ColorUtil.lerp(0xFFFCA5A5, 0xFFFFFFFF, 0.5f) : Theme.TEXT_SECONDARY);

        int gx = cx + 10;
        int gy = cy + 24;
        int gw = cw - 20;
        int gh = ch - 24 - 20;
        int gap = 4;

        // pick the column count that gives the largest doors
        int cols = 6;
        int best = -1;
        for (int c : new int[]{12, 8, 6}) {
            int r = ORDER.length / c;
            int dw = (gw - (c - 1) * gap) / c;
            int dh = (gh - (r - 1) * gap) / r;
            int size = Math.min(dw, Math.round(dh * 1.15f));
            if (size > best) {
                best = size;
                cols = c;
            }
        }
        int rows = ORDER.length / cols;
        int doorW = (gw - (cols - 1) * gap) / cols;
        // Caps door height at 1.25 × width so doors don't stretch on tall cards.
        int doorH = Math.min((gh - (rows - 1) * gap) / rows, Math.round(doorW * 1.25f));
        // Vertically centres the grid in the leftover height.
        gy += (gh - (rows * (doorH + gap) - gap)) / 2;

        String hint = null;
        for (int i = 0; i < ORDER.length; i++) {
            // Slot i is filled row by row, but shows day ORDER[i], so slot 0 holds day 7. A slot
            // whose day has no door is recorded for hit-testing but not drawn.
            int dx = gx + i % cols * (doorW + gap);
            int dy = gy + i / cols * (doorH + gap);
            doorRects[i] = new int[]{dx, dy, doorW, doorH};
            Models.AdventDoor door = a.door(ORDER[i]);
            if (door != null) {
                // Hovering is ignored while the reward popup is showing, so no hint or hover
                // highlight appears under it.
                boolean hovered = revealed == null && RenderUtil.hovered(mx, my, dx, dy, doorW, doorH);
                if (hovered) {
                    hint = doorLabel(door);
                }
                // busy marks the door whose open request is in flight, and its number is replaced
                // by "...".
                renderDoor(g, dx, dy, doorW, doorH, door, hovered, b.openingDoor() == door.day(), now);
            }
        }
        if (hint == null) {
            hint = a.isBefore() ? "One door a day from 1 to 24 December, with EyCoins and cosmetics behind them"
                    : !a.isRunning() ? "See you next year!" : "Open each door on its day: missed doors stay closed";
        }
        RenderUtil.text(g, RenderUtil.trim(hint, cw - 20), cx + 10, cy + ch - 15, Theme.TEXT_SECONDARY);
        renderReveal(g, cx, cy, cw, ch, now);
    }

    private static String subtitle(Models.Advent a) {
        if (a == null) {
            return "One door a day from 1 to 24 December";
        }
        if (a.isBefore()) {
            // Rounds up to whole days with at least 1: 1 ms or 0 ms gives 1, and 86,400,001 ms
            // gives 2.
            long days = Math.max(1, (a.millisToStart() + 86_399_999) / 86_400_000);
            return a.year() + " · opens in " + days + (days == 1 ? " day" : " days");
        }
        if (!a.isRunning()) {
            return a.year() + " · Merry Christmas!";
        }
        return a.year() + " · one door a day, with EyCoins and cosmetics behind them";
    }

    private static String status(Models.Advent a, Models.AdventDoor today) {
        if (a.isBefore()) {
            return "Starts on 1 December";
        }
        if (!a.isRunning()) {
            return "You opened " + a.opened() + " of 24 doors this year";
        }
        if (today != null) {
            return (today.day() == 24 ? "The big door 24" : "Door " + today.day())
                    + " is waiting for you · click it to open";
        }
        if (a.nextDoorAt() != null) {
            return "Come back tomorrow · next door in " + Coins.until(a.nextDoorAt());
        }
        return "Come back tomorrow";
    }

    /** Card background with a pulsing border while a door is ready, and falling snow. */
    private static void drawCard(GuiGraphicsExtractor g, int ax, int ay, int aw, int ah, boolean ready, long now) {
        RenderUtil.roundedRect(g, ax, ay, aw, ah, 8, Theme.CARD);
        RenderUtil.verticalGradient(g, ax + 1, ay + 6, aw - 2, ah / 3, ColorUtil.withAlpha(RED, 22),
                ColorUtil.withAlpha(RED, 0));
        // Border pulse has a period of about 2.5 s and only applies while a door is openable.
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 400.0));
        int border = ready
                ? ColorUtil.lerp(ColorUtil.withAlpha(RED, 90), ColorUtil.withAlpha(RED, 200), pulse)
                : ColorUtil.withAlpha(RED, 70);
        RenderUtil.roundedOutline(g, ax, ay, aw, ah, 8, border);
        // Clips the snow to the card interior, 2 px inside its edges.
        g.enableScissor(ax + 2, ay + 2, ax + aw - 2, ay + ah - 2);
        for (int i = 0; i < 40; i++) {
            // Flake positions are computed from the index and time alone, with no stored state.
            // The x position spreads flakes by i·97 with a small sine sway, wrapped to the card
            // width. The y position falls at one of five speeds and wraps over ah + 4, and the -2
            // lets flakes enter just above the top.
            int fx = ax + 4 + (i * 97 + (int) (Math.sin(now / 1500.0 + i) * 5.0)) % Math.max(1, aw - 8);
            int fy = ay + (int) ((now / (30 + i % 5 * 9) + i * 41) % (ah + 4)) - 2;
            int size = i % 7 == 0 ? 2 : 1;
            RenderUtil.rect(g, fx, fy, size, size, ColorUtil.withAlpha(0xFFFFFF, 40 + i % 3 * 25));
        }
        g.disableScissor();
    }

    private static String doorLabel(Models.AdventDoor door) {
        if (door.isOpened()) {
            return "Door " + door.day() + ": " + door.reward().describe()
                    + (door.reward().duplicate() ? " (cosmetic already owned)" : "");
        }
        if (door.isToday()) {
            return "Door " + door.day() + ": click to open";
        }
        if (door.isMissed()) {
            return "Door " + door.day() + ": missed";
        }
        return "Door " + door.day() + ": opens on " + door.day() + " December";
    }

    private void renderDoor(GuiGraphicsExtractor g, int dx, int dy, int dw, int dh, Models.AdventDoor door,
            boolean hovered, boolean busy, long now) {
        boolean big = door.day() == 24;
        // Only the freshly opened door animates. Every other door counts as fully swung, so its
        // opened state is drawn static.
        long swing = door.day() == freshDoor ? now - freshAt : DOOR_SWING_MS;
        // Text scale follows the door's smaller side: 40 px gives s = 2 and small = 0.84. s is
        // clamped to 1–2.4 and small to 0.5–1.
        float s = Math.max(1f, Math.min(2.4f, Math.min(dw, dh) / 20f));
        float small = Math.max(0.5f, Math.min(1f, s * 0.42f));
        int cx = dx + dw / 2;
        int cy = dy + dh / 2;

        if (door.isOpened()) {
            // the reward behind the door
            Models.AdventReward r = door.reward();
            int tint = r.hasCosmetic() ? CosmeticsPage.rarityColor(r.cosmeticRarity()) : Coins.GOLD;
            RenderUtil.roundedRect(g, dx, dy, dw, dh, 5, ColorUtil.withAlpha(tint, hovered ? 46 : 28));
            RenderUtil.roundedOutline(g, dx, dy, dw, dh, 5, ColorUtil.withAlpha(tint, hovered ? 200 : 110));
            RenderUtil.scaledText(g, String.valueOf(door.day()), dx + 3, dy + 3, small, Theme.TEXT_DIM, false);
            if (r.hasCosmetic()) {
                float iconScale = Math.max(1f, s * 0.8f);
                RenderUtil.scaledText(g, "\u2726", cx - RenderUtil.width("\u2726") * iconScale / 2f, cy - 8f * iconScale + 1f,
                        iconScale, tint, false);
                // Wrap width is divided by small because the text is drawn scaled, so the wrapped
                // lines fit dw - 6 on screen. At most two lines are drawn.
                List<String> lines = RenderUtil.wrap(r.cosmeticName(), Math.round((dw - 6) / small));
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    String line = lines.get(i);
                    RenderUtil.scaledText(g, line, cx - RenderUtil.width(line) * small / 2f, cy + 3 + i * 9 * small,
                            small, ColorUtil.lerp(tint, 0xFFFFFFFF, 0.3f), false);
                }
            } else {
                String c = Coins.format(r.coins());
                // Coin text scale is the smaller of s·0.75 and what fits dw - 14, but never below
                // 0.55. The icon radius and total width then follow, so icon and text centre
                // together.
                float ts = Math.max(0.55f, Math.min(s * 0.75f, (float) (dw - 14) / RenderUtil.width(c)));
                int radius = Math.max(3, Math.round(3f * ts));
                float total = radius * 2 + 3 + RenderUtil.width(c) * ts;
                int left = Math.round(cx - total / 2f);
                Coins.icon(g, left + radius, cy + 1, radius);
                RenderUtil.scaledText(g, c, left + radius * 2 + 3, cy - 3.5f * ts + 1f, ts, Coins.GOLD_LIGHT, false);
            }
            // Once the swing finishes, an opened door shows only its reward. During the swing, the
            // leaf below is drawn over it.
            if (swing >= DOOR_SWING_MS) {
                return;
            }
        }

        // the door leaf, shrinking while a fresh door swings open
        float open = Math.min(1f, swing / (float) DOOR_SWING_MS);
        // An opened door's leaf shrinks from full width to 0 along the eased swing progress, while
        // unopened doors keep the full width.
        int leafW = door.isOpened() ? Math.round(dw * (1f - Animation.easeOutCubic(open))) : dw;
        if (leafW <= 0) {
            return;
        }
        boolean today = door.isToday();
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 300.0));
        // Colour cycles by day·7 mod 3: day 1 gives RED, day 3 gives GREEN, and day 2 gives the
        // third colour.
        int base = door.day() * 7 % 3 == 0 ? GREEN : door.day() * 7 % 3 == 1 ? RED : 0xFF7C2D12;
        int fill = today ? ColorUtil.lerp(RED, 0xFFEF4444, hovered ? 1f : pulse * 0.5f)
                : door.isMissed() ? ColorUtil.lerp(base, Theme.ELEMENT, 0.75f)
                : ColorUtil.lerp(base, Theme.ELEMENT, hovered ? 0.3f : 0.45f);
        int border = big ? 0xFFFBBF24
                : today ? ColorUtil.lerp(0xFFFCA5A5, 0xFFFFFFFF, pulse) : ColorUtil.withAlpha(0xFFFFFF, hovered ? 70 : 30);
        if (today) {
            RenderUtil.glow(g, cx, cy, Math.max(dw, dh) / 2 + 4,
                    ColorUtil.withAlpha(RED, Math.round(40f + 50f * pulse)));
        }
        RenderUtil.roundedRect(g, dx, dy, leafW, dh, 5, fill);
        RenderUtil.roundedOutline(g, dx, dy, leafW, dh, 5, border);
        // Knob, star, number and label are drawn only while the leaf is within 2 px of full width,
        // so a swinging leaf stays plain.
        if (leafW < dw - 2) {
            return;
        }

        int knob = Math.max(2, Math.round(s * 1.5f));
        RenderUtil.rect(g, dx + dw - 3 - knob, cy - knob / 2, knob, knob,
                ColorUtil.withAlpha(0xFFFBBF24, door.isMissed() ? 60 : 160));
        if (big) {
            RenderUtil.scaledText(g, "\u2605", dx + 3, dy + 3, small * 1.2f, 0xFFFBBF24, false);
        }
        String num = busy ? "..." : String.valueOf(door.day());
        int numColor = today ? 0xFFFFFFFF : big ? 0xFFFDE68A : door.isMissed() ? ColorUtil.withAlpha(Theme.TEXT_DIM, 160) : Theme.TEXT;
        String label = today ? hovered ? "OPEN!" : "OPEN" : door.isMissed() ? "missed" : null;
        // The label needs a door at least 26 px tall. When it fits, the number moves up by 3·small
        // to make room.
        boolean room = label != null && dh >= 26;
        float numY = cy - 4f * s - (room ? 3f * small : 0f);
        RenderUtil.scaledText(g, num, cx - RenderUtil.width(num) * s / 2f, numY, s, numColor, true);
        if (room) {
            RenderUtil.scaledText(g, label, cx - RenderUtil.width(label) * small / 2f, dy + dh - 4 - 8f * small,
                    small, today ? 0xFFFFFFFF : Theme.TEXT_DIM, false);
        }
    }

    /** Popup with the reward of the door that was just opened, shown after half the swing. */
    private void renderReveal(GuiGraphicsExtractor g, int cx, int cy, int cw, int ch, long now) {
        if (revealed == null) {
            return;
        }
        // The popup appears only after half the swing (275 ms after opening). After REVEAL_MS more
        // it clears revealed, which also re-enables hovering.
        long t = now - freshAt - DOOR_SWING_MS / 2;
        if (t < 0) {
            return;
        }
        if (t > REVEAL_MS) {
            revealed = null;
            return;
        }
        // Fades in over 200 ms and out over the last 500 ms. The pop scale grows from 0.9 to 1
        // over 250 ms.
        float alpha = Math.min(1f, t / 200f) * Math.min(1f, (REVEAL_MS - t) / 500f);
        float pop = 0.9f + 0.1f * Animation.easeOutCubic(Math.min(1f, t / 250f));
        int tint = revealed.hasCosmetic() ? CosmeticsPage.rarityColor(revealed.cosmeticRarity()) : Coins.GOLD;
        int w = Math.min(cw - 40, 240);
        int h = 74;
        int bx = cx + (cw - w) / 2;
        int by = cy + (ch - h) / 2;

        // Translating to the centre, scaling, and translating back scales the popup around its own
        // centre. The matching popMatrix at the end restores the pose for later drawing.
        g.pose().pushMatrix();
        g.pose().translate(bx + w / 2f, by + h / 2f);
        g.pose().scale(pop, pop);
        g.pose().translate(-(bx + w / 2f), -(by + h / 2f));
        RenderUtil.shadow(g, bx, by, w, h, 8, 8, alpha);
        RenderUtil.glow(g, bx + w / 2, by + h / 2, w / 2, ColorUtil.withAlpha(tint, Math.round(50f * alpha)));
        RenderUtil.roundedRect(g, bx, by, w, h, 8, ColorUtil.withAlpha(Theme.PANEL, Math.round(250f * alpha)));
        RenderUtil.roundedOutline(g, bx, by, w, h, 8, ColorUtil.withAlpha(tint, Math.round(220f * alpha)));

        // Text alpha is kept at least 4, even near the end of the fade.
        int a = Math.max(4, Math.round(255f * alpha));
        String head = "Door " + freshDoor + " opened!";
        RenderUtil.centeredText(g, head, bx + w / 2, by + 10, ColorUtil.withAlpha(0xFFFCA5A5, a));
        if (revealed.hasCosmetic()) {
            String name = revealed.cosmeticName();
            // Scales the name to fit w - 20, up to 1.6. Math.max(1, ...) avoids dividing by zero
            // for an empty name.
            float s = Math.min(1.6f, (float) (w - 20) / Math.max(1, RenderUtil.width(name)));
            RenderUtil.scaledText(g, name, bx + w / 2f - RenderUtil.width(name) * s / 2f, by + 28, s,
                    ColorUtil.withAlpha(tint, a), true);
            String more = (revealed.cosmeticDays() > 0 ? revealed.cosmeticDays() + " days" : "For ever")
                    + (revealed.coins() > 0 ? " · +" + revealed.coins() + " EyCoins" : "");
            RenderUtil.centeredText(g, more, bx + w / 2, by + 52, ColorUtil.withAlpha(Theme.TEXT_SECONDARY, a));
        } else {
            String c = "+" + Coins.format(revealed.coins());
            float s = 2f;
            float total = 18f + RenderUtil.width(c) * s;
            int left = Math.round(bx + w / 2f - total / 2f);
            Coins.icon(g, left + 6, by + 37, 6);
            RenderUtil.scaledText(g, c, left + 18, by + 30, s, ColorUtil.withAlpha(Coins.GOLD_LIGHT, a), true);
            String more = revealed.duplicate() ? "Cosmetic already owned, coins instead" : "EyCoins";
            RenderUtil.centeredText(g, more, bx + w / 2, by + 55, ColorUtil.withAlpha(Theme.TEXT_SECONDARY, a));
        }
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A null notice guarantees the user is logged in and advent data is loaded, so a below is
        // non-null. Only button 1 is handled here.
        if (notice(backend()) == null && button == 1) {
            // a click anywhere dismisses the reward popup first
            if (revealed != null) {
                revealed = null;
                return true;
            }
            Models.Advent a = backend().advent().get();
            // Hit-tests the rectangles recorded by the last render, in grid-slot order.
            for (int i = 0; i < doorRects.length; i++) {
                int[] r = doorRects[i];
                if (r != null && RenderUtil.hovered(mx, my, r[0], r[1], r[2], r[3])) {
                    Models.AdventDoor door = a.door(ORDER[i]);
                    // Opens only the current day's door, and only when no open request is already
                    // in flight (openingDoor() returns 0).
                    if (door != null && door.isToday() && backend().openingDoor() == 0) {
                        openDoor(door);
                    }
                    // A click on any door slot is consumed, even when that door cannot be opened.
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
