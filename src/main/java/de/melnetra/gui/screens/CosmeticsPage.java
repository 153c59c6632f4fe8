/*
 * Renders a cosmetics wardrobe and shop page and routes mouse input to it. Each frame reads the
 * catalog and the player profile fresh from the backend. It draws a preview column on the left,
 * with a rotating live player and a detail pane, and a filter chip row above a scrolling tile grid
 * on the right. Geometry computed while drawing (grid, chip row, balance badge, colour swatches)
 * is kept in fields, and mouseClicked and mouseScrolled reuse it for hit-testing, so input always
 * matches the most recent render. Buying, equipping, style changes and glasses offsets all go
 * through backend calls whose failures push an error notification, and a purchase needs two clicks
 * within a short window.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.Models.Cosmetic;
import de.melnetra.backend.Models.Profile;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.Coins;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.notification.NotificationType;
import de.melnetra.render.CompanionLayer;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Skin‑customizer style cosmetics page: filter chips on top, inventory on the right and a spinnable live player preview on the left. */
public class CosmeticsPage extends Page {

    /** Cosmetic types whose on‑model position can be nudged by the player. */
    private static final Set<String> ADJUSTABLE = Set.of("glasses");

    /**
     * Height of the page title area; the chip row starts at y + HEADER and the preview column
     * starts there too.
     */
    private static final int HEADER = 30;
    /**
     * Fixed tile height; renderGrid and the tile hit-test in mouseClicked both derive row
     * positions from it, so the two stay in step only while they share it.
     */
    private static final int TILE_H = 64;
    private static final int GAP = 6;
    /**
     * Height kept free under the preview stage for the detail pane; inPreview subtracts it so a
     * drag never starts on the detail buttons.
     */
    private static final int DETAIL_H = 78;
    /**
     * Auto-spin rate in degrees per second; at 28 a full turn takes about 360 / 28 ≈ 12.9 seconds.
     */
    private static final float SPIN_SPEED = 28f;
    /**
     * Idle time after the last drag or wheel input before auto-spin resumes, in System.nanoTime
     * units (2.5 seconds).
     */
    private static final long SPIN_PAUSE_NANOS = 2_500_000_000L;

    /** Category remembered across visits, so re-opening the page stays where you left off. */
    private static String lastFilter;

    /**
     * Null means the "All" chip. It starts from the static lastFilter, and render drops it back to
     * null when a non-empty catalog no longer has that type.
     */
    private String filter = lastFilter;
    /**
     * Pinned cosmetic from a click; unlike hoveredTile it survives across frames and ranks second
     * in focused().
     */
    private Cosmetic selected;
    /**
     * Rebuilt by every renderGrid pass; null whenever the pointer is not over a visible tile.
     */
    private Cosmetic hoveredTile;
    /**
     * Preview rotation in degrees; the % 360 updates keep it within (-360, 360).
     */
    private float yaw = -25f;
    private boolean dragging;
    private double dragLastX;
    /**
     * Timestamp of the previous spin step, so each frame advances the yaw by the real elapsed
     * time.
     */
    private long lastSpin = System.nanoTime();
    /**
     * Zero until the first drag or wheel input; that zero keeps the "Drag to rotate" hint visible.
     */
    private long lastTouched;
    /**
     * Starts fully visible at 1 and eases to 0 once the player has touched the preview.
     */
    private final Animation hintFade = new Animation(1f, 6f);

    /**
     * Eased grid scroll; targetScroll is what input changes, and renderGrid clamps it to
     * maxScroll() before feeding the animation.
     */
    private final Animation scroll = new Animation(0, 18f);
    private double targetScroll;
    /**
     * Total height of all tile rows, written by renderGrid and read by maxScroll() and the
     * scrollbar test.
     */
    private int contentHeight;

    /** Filter‑row scrolling, so narrow windows still see every category. */
    private final Animation chipScroll = new Animation(0, 18f);
    /**
     * Wanted chip-row offset; wheel input and chip clicks change it, and renderChips clamps it to
     * [0, maxChipScroll()].
     */
    private double targetChipScroll;
    /**
     * Combined pill width without the trailing gap, written by chips().
     */
    private int chipsWidth;
    /**
     * Per-item hover easing keyed by cosmetic id; chipHover uses the chip type, with the "All"
     * chip stored under the key "null".
     */
    private final Map<String, Animation> tileHover = new HashMap<>();
    private final Map<String, Animation> chipHover = new HashMap<>();

    /**
     * Main action button; renderDetail rewrites its label, style and enabled state every frame
     * from the focused cosmetic.
     */
    private final Button toggle = new Button("Equip", Button.Style.PRIMARY, this::toggleFocused);
    private final Button up = new Button("▲", Button.Style.SECONDARY, () -> move(-1));
    private final Button down = new Button("▼", Button.Style.SECONDARY, () -> move(1));
    /**
     * Moves by the negative of the current offset, so the glasses end at zero; with offset 4 it
     * calls move(-4), which sends 0.
     */
    private final Button reset = new Button("Reset", Button.Style.GHOST, () -> move(-offset("glasses")));

    /**
     * Second button beside the toggle for owned, time-limited cosmetics that are still on sale.
     */
    private final Button renew = new Button("Renew", Button.Style.SECONDARY, this::renewFocused);

    /**
     * Window in milliseconds in which a second buy or renew click confirms the first one.
     */
    private static final long CONFIRM_MS = 4000;
    /**
     * Id of the cosmetic waiting for confirmation; cleared on purchase and in onOpen.
     */
    private String confirmId;
    private long confirmAt;

    /** Geometry of the balance button, set while rendering. */
    private int coinsX;
    /**
     * Set by renderBalance; coinsW is 0 when the badge is hidden, and mouseClicked checks that
     * before using the position.
     */
    private int coinsY;
    private int coinsW;

    /**
     * Catalog id of the one aura that gets currency and colour options in the detail pane.
     */
    private static final String MONEY = "aura_money";

    /** Note colors offered for the money aura. {@code null} means "default". */
    private static final String[] NOTE_COLORS = {
            null, "#2e7d32", "#d4af37", "#8b5cf6", "#e53935", "#ec4899", "#26a69a", "#212121", "#eeeeee"};

    /**
     * Sends null for currency, the value the code treats as the dollar default; setMoney skips the
     * call when the style already matches.
     */
    private final Button dollar = new Button("$ Dollar", Button.Style.SECONDARY,
            () -> setMoney("currency", null));
    private final Button euro = new Button("€ Euro", Button.Style.SECONDARY,
            () -> setMoney("currency", "euro"));

    /** Swatch row geometry for the money detail pane, set while rendering. */
    private int swatchX;
    /**
     * swatchStep is 0 whenever the money pane was not drawn this frame, which turns off swatch
     * clicks in mouseClicked.
     */
    private int swatchY;
    private int swatchStep;

    /** Layout of the preview column and the grid, set while rendering. */
    private int previewW;
    /**
     * Filled by render and renderGrid; mouseClicked rebuilds tile positions from these same
     * values.
     */
    private int gridX;
    private int gridY;
    private int gridW;
    private int gridH;
    private int columns;
    private int tileW;

    public CosmeticsPage() {
        // Registers the page title and its tab glyph with the base Page.
        super("Cosmetics", "✦");
    }

    /** Shows the cosmetic with {@code cosmeticId} in the detail view. */
    public void select(String cosmeticId) {
        // Scans the whole catalog without stopping, so a duplicate id selects its last occurrence;
        // an unknown id leaves the selection as it was.
        for (Cosmetic c : catalog()) {
            if (c.id().equals(cosmeticId)) {
                selected = c;
            }
        }
    }

    private static Backend backend() {
        return MelneTra.get().backend();
    }

    @Override
    public void onOpen() {
        // Runs when the page is shown; it only starts loads and does not wait for them.
        Backend b = backend();
        // Refresh a stale catalog only once the backend is online.
        if (b.getState() == Backend.State.ONLINE && b.catalog().isStale(60_000)) {
            // Refreshes only when the cached catalog fails isStale(60_000); a fresh catalog is
            // reused as is.
            b.refreshCatalog();
        }
        // Fetches a profile only when logged in and none is cached yet.
        if (b.isLoggedIn() && b.profile().get() == null) {
            b.loadProfile();
        }
        dragging = false;
        // Drops a pending purchase confirmation, so reopening the page never turns one earlier
        // click into a purchase.
        confirmId = null;
    }

    private static List<Cosmetic> catalog() {
        // A catalog that is not loaded yet becomes an empty list, so every caller can iterate
        // without null checks.
        List<Cosmetic> all = backend().catalog().get();
        return all == null ? List.of() : all;
    }

    private static boolean owns(Cosmetic c) {
        // Default-owned items count as owned even without a profile; others need a matching id in
        // the profile's owned list.
        if (c.defaultOwned()) {
            return true;
        }
        Profile p = backend().profile().get();
        if (p == null) {
            return false;
        }
        for (Cosmetic o : p.owned()) {
            if (o.id().equals(c.id())) {
                return true;
            }
        }
        return false;
    }

    /** True while {@code c} is the cosmetic of its type that is equipped. */
    private static boolean isEquipped(Cosmetic c) {
        // The profile holds one equipped cosmetic per type, so only one item of each type can show
        // as equipped.
        Profile p = backend().profile().get();
        if (p == null) {
            return false;
        }
        Cosmetic e = p.equipped().get(c.type());
        return e != null && e.id().equals(c.id());
    }

    private static int offset(String slot) {
        // Zero without a profile, which matches the "default" position text.
        Profile p = backend().profile().get();
        return p == null ? 0 : p.offset(slot);
    }

    private static boolean canEquip(Cosmetic c) {
        // Only logged-in players who own the item may equip it; toggle and tile clicks both go
        // through this check.
        return backend().isLoggedIn() && owns(c);
    }

    private static void error(String message) {
        MelneTra.get().notifications().push("Cosmetics", message, NotificationType.ERROR);
    }

    private void toggle(Cosmetic c) {
        // Returns silently when the item cannot be equipped; the button is disabled in that state
        // anyway.
        if (!canEquip(c)) {
            return;
        }
        SoundUtil.click();
        // Sends a null id to take off an equipped item, otherwise the item's id to equip it in its
        // type slot.
        backend().equip(c.type(), isEquipped(c) ? null : c.id(), CosmeticsPage::error);
    }

    /** Acts on the focused cosmetic: it buys unowned cosmetics and toggles everything else. */
    private void toggleFocused() {
        Cosmetic c = focused();
        if (c == null) {
            return;
        }
        // Only unowned items that are for sale start a purchase; owned ones and unowned locked
        // ones go to toggle, which ignores the locked case.
        if (!owns(c) && c.forSale()) {
            buy(c);
        } else {
            toggle(c);
        }
    }

    /** Buys an owned, purchasable cosmetic again to prolong it. */
    private void renewFocused() {
        Cosmetic c = focused();
        // Renewing means buying again, so it needs an owned item that is still for sale.
        if (c == null || !owns(c) || !c.forSale()) {
            return;
        }
        buy(c);
    }

    private static int coins() {
        Profile p = backend().profile().get();
        // With no profile the balance is 0, so buy() refuses every priced item.
        return p == null ? 0 : p.coins();
    }

    /** When an owned cosmetic runs out, or {@code null} for permanent ones. */
    private static String expiresAt(Cosmetic c) {
        // Default-owned items never expire; others take the expiry from the profile's owned entry,
        // or null when none is found.
        if (c.defaultOwned()) {
            return null;
        }
        Profile p = backend().profile().get();
        Cosmetic owned = p == null ? null : p.ownedEntry(c.id());
        return owned == null ? null : owned.expiresAt();
    }

    private boolean confirming(Cosmetic c) {
        // True only for the same id within CONFIRM_MS; a second click 3.9 seconds after the first
        // confirms, while one at 4.1 seconds arms it again.
        return c.id().equals(confirmId) && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
    }

    /** Two-step buy: the first click asks for confirmation, the second spends. */
    private void buy(Cosmetic c) {
        Backend b = backend();
        // Refuses when logged out, while another purchase is running or when the balance is below
        // the price, before any confirmation is armed.
        if (!b.isLoggedIn() || b.isPurchasing() || coins() < c.price()) {
            return;
        }
        if (!confirming(c)) {
            confirmId = c.id();
            confirmAt = System.currentTimeMillis();
            return;
        }
        // Clearing first means a later click on the same item needs a fresh confirmation.
        confirmId = null;
        b.purchase(c,
                message -> MelneTra.get().notifications().push("EyCoins", message, NotificationType.SUCCESS),
                CosmeticsPage::error);
    }

    /** The current money style for {@code option}, or {@code null} without a profile. */
    private static String moneyStyle(String option) {
        // Reads the per-option style of the "aura" slot from the profile; null can mean either no
        // profile or the default value.
        Profile p = backend().profile().get();
        return p == null ? null : p.style("aura", option);
    }

    private void setMoney(String option, String value) {
        // Objects.equals treats null as the default value, so choosing the active option makes no
        // backend call and plays no sound.
        if (Objects.equals(moneyStyle(option), value)) {
            return;
        }
        SoundUtil.click();
        backend().setStyle("aura", option, value, CosmeticsPage::error);
    }

    /** Nudges the equipped glasses by {@code delta} half‑pixel steps. */
    private void move(int delta) {
        // Relative step from the current offset; the ±6 range is enforced only by the disabled
        // buttons and the guards in mouseClicked.
        backend().setOffset("glasses", offset("glasses") + delta, CosmeticsPage::error);
    }

    /** Distinct categories the catalog contains, in their original order, values = item counts. */
    private static Map<String, Integer> categories(List<Cosmetic> all) {
        // LinkedHashMap keeps the order of first appearance; wings, hat, wings gives {wings=2,
        // hat=1}.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (Cosmetic c : all) {
            map.merge(c.type(), 1, Integer::sum);
        }
        return map;
    }

    /** Cosmetics to render as tiles: everything when {@code filter} is {@code null}, else a single type. */
    private List<Cosmetic> visible(List<Cosmetic> all) {
        // With no filter the caller gets the catalog list itself, not a copy.
        if (filter == null) {
            return all;
        }
        List<Cosmetic> list = new ArrayList<>();
        for (Cosmetic c : all) {
            if (c.type().equals(filter)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Cosmetic currently shown in the detail pane: hover wins, then selection, then the equipped one. */
    private Cosmetic focused() {
        // The equipped fallback returns the first equipped item in catalog order.
        if (hoveredTile != null) {
            return hoveredTile;
        }
        if (selected != null) {
            return selected;
        }
        for (Cosmetic c : catalog()) {
            if (isEquipped(c)) {
                return c;
            }
        }
        return null;
    }

    /** Human label for {@code type} in filter chips and detail headers. */
    public static String categoryLabel(String type) {
        return switch (type) {
            case "wings" -> "Wings";
            case "aura" -> "Auras";
            case "hat" -> "Hats";
            case "halo" -> "Halos";
            case "glasses" -> "Glasses";
            case "badge" -> "Badges";
            case "cape" -> "Capes";
            case "companion" -> "Companions";
            case "suit" -> "Suits";
            // Unknown types get their first letter in upper case; an empty type comes back
            // unchanged, which avoids charAt(0) on an empty string.
            default -> type.isEmpty() ? type : Character.toUpperCase(type.charAt(0)) + type.substring(1);
        };
    }

    /** Decorative glyph used as the tile thumbnail placeholder for {@code c}. */
    private static String icon(Cosmetic c) {
        // The money aura and the flag hats get their own glyphs before the lookup by type.
        if (c.id().equals(MONEY)) {
            return "$";
        }
        if (c.id().startsWith("hat_flag_")) {
            return "⚑";
        }
        return icon(c.type());
    }

    private static String icon(String type) {
        return switch (type) {
            case "wings" -> "❦";
            case "aura" -> "✺";
            case "hat" -> "♛";
            case "halo" -> "◯";
            case "glasses" -> "∞";
            case "badge" -> "✪";
            case "cape" -> "❖";
            case "companion" -> "☻";
            case "suit" -> "웃";
            default -> "✦";
        };
    }

    /** Accent color for a rarity tag. */
    public static int rarityColor(String rarity) {
        // Any rarity not listed, including common, falls back to the last colour.
        return switch (rarity) {
            case "rare" -> 0xFF60A5FA;
            case "epic" -> 0xFFC084FC;
            case "legendary" -> 0xFFFBBF24;
            case "exclusive" -> 0xFFF472B6;
            default -> 0xFFB4B4C0;
        };
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Draw order matters: renderPreview, which contains renderDetail, runs before renderGrid,
        // so the detail pane shows the tile hovered in the previous frame.
        Backend b = backend();
        List<Cosmetic> all = catalog();
        // Reset only for a non-empty catalog, so the remembered filter survives while the catalog
        // is still empty or loading.
        if (filter != null && !categories(all).containsKey(filter) && !all.isEmpty()) {
            filter = null;
        }

        // Owned and equipped counts are recounted over the full catalog every frame for the
        // subtitle.
        long owned = all.stream().filter(CosmeticsPage::owns).count();
        long equipped = all.stream().filter(CosmeticsPage::isEquipped).count();
        String sub = all.isEmpty()
                ? "Wings, auras, hats and more for your player"
                : owned + " of " + all.size() + " unlocked · " + equipped + " equipped";
        drawHeader(g, sub);
        renderBalance(g, mx, my, b);

        // Preview width is 36% of the page, capped at 170 and floored at 104 or 120; width 400
        // gives 144, width 300 gives 108, width 600 gives 170.
        previewW = Math.max(width < 320 ? 104 : 120, Math.min(170, Math.round(width * 0.36f)));
        gridX = x + previewW + 10;
        // The grid takes the rest of the width after a 10px gutter.
        gridW = width - previewW - 10;
        renderPreview(g, mx, my, x, y + HEADER, previewW, height - HEADER);

        int cy = y + HEADER;
        renderChips(g, mx, my, all, gridX, cy);
        // The 16px chip row plus a 6px gap.
        int top = cy + 22;

        String notice = notice(b, all);
        if (notice != null) {
            // The warning colour is used only when the backend is online but the player is not
            // logged in.
            boolean warn = b.getState() == Backend.State.ONLINE && !b.isLoggedIn();
            int color = warn ? Theme.WARNING : Theme.TEXT_DIM;
            // With no items the notice is centered in the empty area and the grid is skipped, so
            // gridY and gridH keep their last values.
            if (all.isEmpty()) {
                RenderUtil.centeredText(g, RenderUtil.trim(notice, gridW - 8),
                        gridX + gridW / 2, top + 30, color);
                return;
            }
            RenderUtil.roundedRect(g, gridX, top, gridW, 16, 4, ColorUtil.withAlpha(color, 30));
            RenderUtil.roundedOutline(g, gridX, top, gridW, 16, 4, ColorUtil.withAlpha(color, 110));
            RenderUtil.text(g, RenderUtil.trim(notice, gridW - 12), gridX + 6, top + 4, color);
            // Banner height 16 plus a 6px gap before the tiles.
            top += 22;
        }

        gridY = top;
        // The grid runs from the current top to the bottom of the page.
        gridH = y + height - top;
        renderGrid(g, mx, my, visible(all));
    }

    /** The coin balance in the header: click for the wallet. */
    private void renderBalance(GuiGraphicsExtractor g, int mx, int my, Backend b) {
        // Reset first, so a hidden badge is never hit-tested with stale geometry.
        coinsW = 0;
        if (!b.isLoggedIn() || b.profile().get() == null) {
            return;
        }
        int amount = coins();
        // Text width plus 6px padding on each side, since the amount is drawn at coinsX + 6.
        coinsW = Coins.amountWidth(amount) + 12;
        // Right-aligned against the page edge, 1px below the top.
        coinsX = x + width - coinsW;
        coinsY = y + 1;
        boolean hovered = RenderUtil.hovered(mx, my, coinsX, coinsY, coinsW, 16);
        RenderUtil.roundedRect(g, coinsX, coinsY, coinsW, 16, 8,
                ColorUtil.withAlpha(Coins.GOLD, hovered ? 50 : 28));
        RenderUtil.roundedOutline(g, coinsX, coinsY, coinsW, 16, 8,
                ColorUtil.withAlpha(Coins.GOLD, hovered ? 200 : 110));
        Coins.amount(g, amount, coinsX + 6, coinsY + 4, Coins.GOLD_LIGHT);
    }

    /** Status line above the grid, or {@code null} when there is nothing to report. */
    private static String notice(Backend b, List<Cosmetic> all) {
        // A disabled backend wins over every other state, even with a cached catalog.
        if (b.getState() == Backend.State.DISABLED) {
            return "Turn on \"Online Services\" in the settings to use cosmetics.";
        }
        // With items listed, only a ban or a missing login is reported; after that the notice
        // explains why the list is empty.
        if (!all.isEmpty()) {
            if (b.isBanned()) {
                return "This account is banned from MelneTra services"
                        + (b.banReason() != null ? ": " + b.banReason() : ".");
            }
            if (!b.isLoggedIn()) {
                return "Log in with a premium Minecraft account to equip cosmetics.";
            }
            return null;
        }
        // The loading states come before the error check, so a retry in progress shows as loading
        // rather than the old error.
        if (b.catalog().isLoading() || b.getState() == Backend.State.CONNECTING) {
            return "Loading cosmetics...";
        }
        if (b.catalog().getError() != null) {
            return "Could not load: " + b.catalog().getError();
        }
        if (b.getState() == Backend.State.OFFLINE) {
            return "The MelneTra backend is not reachable.";
        }
        return "No cosmetics available yet.";
    }

    /** Horizontal layout of the category pills. */
    private record Chip(String type, String name, String count, int x, int w) {}

    /** Lays out the filter pills, remembering the combined width for {@link #maxChipScroll()}. */
    private List<Chip> chips(List<Cosmetic> all) {
        // The "All" chip is keyed by null and comes first with the full catalog count;
        // LinkedHashMap accepts the null key and keeps the category order.
        List<Chip> chips = new ArrayList<>();
        int cx = 0;
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put(null, all.size());
        counts.putAll(categories(all));
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String name = e.getKey() == null ? "All" : categoryLabel(e.getKey());
            String count = " " + e.getValue();
            // Label width plus 8px padding on each side, with 4px between pills; chip.x is the
            // offset from the row start before scrolling.
            int w = RenderUtil.width(name + count) + 16;
            chips.add(new Chip(e.getKey(), name, count, cx, w));
            cx += w + 4;
        }
        // Removes the trailing gap; pills 50 and 40 wide give cx 0 → 54 → 98, so chipsWidth is 94.
        chipsWidth = Math.max(0, cx - 4);
        return chips;
    }

    private int maxChipScroll() {
        // Zero when every pill fits, which turns off chip scrolling and the right fade.
        return Math.max(0, chipsWidth - gridW);
    }

    /** Draws the one-row, horizontally scrolling filter pills. */
    private void renderChips(GuiGraphicsExtractor g, int mx, int my, List<Cosmetic> all, int left, int cy) {
        if (all.isEmpty()) {
            return;
        }
        List<Chip> chips = chips(all);
        // Clamped every frame because resizing changes both chipsWidth and gridW.
        targetChipScroll = Math.max(0, Math.min(maxChipScroll(), targetChipScroll));
        chipScroll.setTarget((float) targetChipScroll);
        int scrollX = Math.round(chipScroll.get());

        // Hover needs the pointer inside the visible row, so a pill part that is clipped away
        // never lights up.
        boolean rowHovered = RenderUtil.hovered(mx, my, left, cy, gridW, 16);
        // Clips the pills to the grid width, with one pixel extra above and below for the outline.
        g.enableScissor(left, cy - 1, left + gridW, cy + 17);
        for (Chip chip : chips) {
            int cx = left + chip.x() - scrollX;
            // Skips pills that lie wholly outside the row after scrolling.
            if (cx + chip.w() < left || cx > left + gridW) {
                continue;
            }
            boolean active = Objects.equals(chip.type(), filter);
            boolean hovered = rowHovered && RenderUtil.hovered(mx, my, cx, cy, chip.w(), 16);
            // String.valueOf turns the null "All" type into the key "null".
            Animation anim = chipHover.computeIfAbsent(String.valueOf(chip.type()), k -> new Animation(0, 16f));
            anim.setTarget(hovered ? 1f : 0f);
            float hover = anim.get();
            if (active) {
                RenderUtil.roundedRect(g, cx, cy, chip.w(), 16, 8, Theme.accent(220));
            } else {
                RenderUtil.roundedRect(g, cx, cy, chip.w(), 16, 8,
                        ColorUtil.lerp(Theme.ELEMENT, Theme.ELEMENT_HOVER, hover));
                RenderUtil.roundedOutline(g, cx, cy, chip.w(), 16, 8,
                        ColorUtil.lerp(Theme.BORDER, Theme.accent(140), hover));
            }
            RenderUtil.text(g, chip.name(), cx + 8, cy + 4,
                    active ? 0xFFFFFFFF : ColorUtil.lerp(Theme.TEXT_SECONDARY, Theme.TEXT, hover));
            RenderUtil.text(g, chip.count(), cx + 8 + RenderUtil.width(chip.name()), cy + 4,
                    active ? 0xC0FFFFFF : Theme.TEXT_DIM);
        }
        // Fade the clipped ends of the row.
        int fade = Theme.panel(Theme.PANEL);
        // The left fade appears only once the row is scrolled away from its start, and the right
        // one only while more pills lie beyond the edge.
        if (scrollX > 0) {
            RenderUtil.horizontalGradient(g, left, cy - 1, 14, 18, fade, ColorUtil.withAlpha(fade, 0));
        }
        if (scrollX < maxChipScroll()) {
            RenderUtil.horizontalGradient(g, left + gridW - 14, cy - 1, 14, 18,
                    ColorUtil.withAlpha(fade, 0), fade);
        }
        // Must follow the fades so the scissor does not leak into later drawing.
        g.disableScissor();
    }

    private void renderPreview(GuiGraphicsExtractor g, int mx, int my, int px, int py, int pw, int ph) {
        int accent = Theme.accent();
        RenderUtil.roundedRect(g, px, py, pw, ph, 8, Theme.CARD);
        // The stage keeps a fixed height above the detail pane.
        int stageH = Math.max(40, ph - DETAIL_H);
        RenderUtil.verticalGradient(g, px + 1, py + 8, pw - 2, stageH / 2,
                ColorUtil.withAlpha(accent, 34), ColorUtil.withAlpha(accent, 0));

        // Center stage with a floor marker, like a model viewer.
        int cx = px + pw / 2;
        // Floor marker 14px above the stage bottom; the player's feet and the hint text line up
        // with it.
        int floorY = py + stageH - 14;
        RenderUtil.glow(g, cx, py + stageH / 2, Math.min(pw, stageH) / 2 + 10, ColorUtil.withAlpha(accent, 60));
        RenderUtil.glow(g, cx, floorY, pw / 2 - 6, ColorUtil.withAlpha(accent, 90));
        RenderUtil.roundedRect(g, cx - pw / 3, floorY - 2, pw * 2 / 3, 4, 2, ColorUtil.withAlpha(accent, 110));
        RenderUtil.roundedOutline(g, px, py, pw, ph, 8, Theme.BORDER);

        // Auto-spin: advance the yaw unless the user is mid-drag or just let go of it.
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 seconds, so after a stall the model turns at most 2.8
        // degrees instead of jumping.
        float dt = Math.min(0.1f, (now - lastSpin) / 1_000_000_000f);
        lastSpin = now;
        // Spins only when not dragging and more than SPIN_PAUSE_NANOS after the last touch.
        if (!dragging && now - lastTouched > SPIN_PAUSE_NANOS) {
            yaw = (yaw + dt * SPIN_SPEED) % 360f;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The player box spans the stage width minus 2px on each side, from just below the
            // stage top to just below the floor marker.
            drawPlayer(g, mc.player, px + 2, py + 4, px + pw - 2, floorY + 2, yaw);
            // The hint targets full opacity only until the first touch, then fades out for good.
            hintFade.setTarget(lastTouched == 0L ? 1f : 0f);
            float hint = hintFade.get();
            if (hint > 0.02f) {
                String text = "⟲ Drag to rotate";
                RenderUtil.centeredText(g, text, cx, floorY + 5,
                        ColorUtil.withAlpha(Theme.TEXT_DIM, Math.round(255 * hint)));
            }
        } else {
            RenderUtil.centeredText(g, "Join a world", cx, py + stageH / 2 - 8, Theme.TEXT_SECONDARY);
            RenderUtil.centeredText(g, "to see the preview", cx, py + stageH / 2 + 4, Theme.TEXT_DIM);
        }
        // The detail pane fills whatever is left below the stage.
        renderDetail(g, mx, my, px, py + stageH, pw, ph - stageH);
    }

    /** Draws a one-off living {@code entity} constrained to the box {@code (x0,y0)-(x1,y1)}. */
    private static void drawPlayer(GuiGraphicsExtractor g, LivingEntity entity,
                                   int x0, int y0, int x1, int y1, float yaw) {
        // Matrix stack of the current GUI pose, used only to turn the box corners into screen
        // positions.
        Matrix3x2fStack pose = g.pose();
        // Map the box through the current GUI matrix to get real pixel coordinates.
        Vector2f topLeft = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f bottomRight = pose.transformPosition(new Vector2f(x1, y1));
        // Screen pixels per GUI unit, so the entity size follows any GUI scaling; max(1, …) avoids
        // dividing by zero for a flat box.
        float factor = (bottomRight.y - topLeft.y) / Math.max(1, y1 - y0);
        int boxH = y1 - y0;

        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<? super LivingEntity, ?> renderer = dispatcher.getRenderer(entity);
        // Builds a throwaway render state with partial tick 1, so changes below do not touch the
        // live entity.
        EntityRenderState state = renderer.createRenderState(entity, 1f);
        // Shadows and the outline are cleared so the preview draws just the model.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof AvatarRenderState avatar) CompanionLayer.markPreview(avatar);
        if (state instanceof LivingEntityRenderState living) {
            // Body faces the viewer at yaw 0 (180 + yaw), and the head angles are zeroed so the
            // model does not look around.
            living.bodyRot = 180f + yaw;
            living.yRot = 0f;
            living.xRot = 0f;
            // Divides the bounding box by the entity's scale before resetting the scale to 1, so a
            // scaled entity is shown at base size; scale 0.5 with height 0.9 becomes height 1.8.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1f;
        }
        // Fit: scale so the player fills the box head-to-toe.
        float size = (boxH / 2.5f) * factor;
        // Flip the model upright and tilt the camera slightly downwards.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-8.0));
        // Folds the downward camera tilt into the model rotation as well.
        rotation.mul(camera);
        // Shift the origin up by half the model height so the feet rest on the floor marker.
        Vector3f translation = new Vector3f(0, state.boundingBoxHeight / 2.0f + 0.05f, 0);
        // Passes the transformed pixel box, not GUI coordinates, as the entity's drawing area.
        g.entity(state, size, translation, rotation, camera,
                Math.round(topLeft.x), Math.round(topLeft.y), Math.round(bottomRight.x), Math.round(bottomRight.y));
    }

    /** Detail pane: placeholder for an empty selection, or a purpose-built layout per item kind. */
    private void renderDetail(GuiGraphicsExtractor g, int mx, int my, int dx, int dy, int dw, int dh) {
        // One-pixel divider between the stage and the pane, inset 8px on each side.
        RenderUtil.rect(g, dx + 8, dy, dw - 16, 1, Theme.BORDER);

        Cosmetic c = focused();
        int tx = dx + 8;
        int ty = dy + 7;
        // Only reached when nothing is hovered, selected or equipped.
        if (c == null) {
            RenderUtil.text(g, "Nothing equipped", tx, ty, Theme.TEXT_SECONDARY);
            RenderUtil.text(g, RenderUtil.trim("Pick something on the right", dw - 16), tx, ty + 12, Theme.TEXT_DIM);
            return;
        }

        int rarity = rarityColor(c.rarity());
        // The trim width is divided by the scale so the text still fits once scaled; dw 150 gives
        // 134 / 1.15 ≈ 117 unscaled pixels.
        RenderUtil.scaledText(g, RenderUtil.trim(c.name(), Math.round((dw - 16) / 1.15f)),
                tx, ty, 1.15f, Theme.TEXT, false);
        String tag = c.rarity().toUpperCase() + "  ·  " + categoryLabel(c.type()).toUpperCase();
        RenderUtil.scaledText(g, RenderUtil.trim(tag, Math.round((dw - 16) / 0.75f)),
                tx, ty + 13, 0.75f, rarity, false);

        boolean equipped = isEquipped(c);
        boolean owned = owns(c);
        String expires = expiresAt(c);
        // The position controls appear only for adjustable types that are equipped while logged
        // in; otherwise the pane shows price, status and description.
        boolean adjust = ADJUSTABLE.contains(c.type()) && equipped && backend().isLoggedIn();
        boolean money = MONEY.equals(c.id()) && equipped && backend().isLoggedIn();
        // Buttons sit 22px above the pane bottom; description lines stop before reaching them.
        int buttonsY = dy + dh - 22;

        // Cleared each frame so swatch clicks work only while renderMoneyOptions actually drew
        // them.
        swatchStep = 0;
        if (money) {
            renderMoneyOptions(g, mx, my, tx, ty + 23, dw - 16);
        } else if (!adjust) {
            List<String> lines = c.description() == null || c.description().isBlank()
                    ? List.of() : RenderUtil.wrap(c.description(), dw - 16);
            // Status line when there is nothing to nudge.
            int ly = ty + 23;
            // The status line shows the price and duration for items on sale, the time left for
            // owned items that expire, or "Not for sale"; owned permanent items get none.
            if (!owned && c.forSale()) {
                int w = Coins.amount(g, c.price(), tx, ly, Coins.GOLD_LIGHT);
                RenderUtil.text(g, RenderUtil.trim(" · " + c.durationDays() + " days", dw - 16 - w),
                        tx + w, ly, Theme.TEXT_DIM);
                ly += 11;
            } else if (owned && expires != null) {
                // The expiry line turns to the warning colour when Coins.within reports the expiry
                // within 3.
                boolean soon = Coins.within(expires, 3);
                RenderUtil.text(g, RenderUtil.trim("Expires in " + Coins.until(expires), dw - 16), tx, ly,
                        soon ? Theme.WARNING : Theme.TEXT_DIM);
                ly += 11;
            } else if (!owned) {
                RenderUtil.text(g, RenderUtil.trim("Not for sale", dw - 16), tx, ly, Theme.TEXT_DIM);
                ly += 11;
            }
            // A line needs 9px and must end at least 2px above the buttons.
            for (int i = 0; i < lines.size() && ly + 9 <= buttonsY - 2; i++) {
                String line = lines.get(i);
                // Truncate the line that does not fit instead of printing it over the buttons.
                boolean last = i + 1 < lines.size() && ly + 19 > buttonsY - 2;
                RenderUtil.text(g, last ? RenderUtil.trim(line + "…", dw - 16) : line, tx, ly, Theme.TEXT_SECONDARY);
                if (last) {
                    break;
                }
                ly += 10;
            }
        } else {
            // Offsets are half-pixel steps and a negative value is shown with "+"; off -3 reads
            // "+1.5 px", off 4 gives "-2.0 px", which the replace turns into "-2 px".
            int off = offset("glasses");
            String pos = off == 0 ? "Position: default"
                    : ("Position: " + (off < 0 ? "+" : "-") + Math.abs(off) / 2f + " px")
                    .replace(".0 px", " px");
            RenderUtil.text(g, pos, tx, ty + 24, Theme.TEXT_DIM);
            int rowY = ty + 35;
            up.setBounds(tx, rowY, 20, 14);
            down.setBounds(tx + 23, rowY, 20, 14);
            // Limits the offset to -6..6 steps, that is ±3 px; mouseClicked checks the same
            // bounds.
            up.setEnabled(off > -6);
            down.setEnabled(off < 6);
            up.render(g, mx, my, 0f);
            down.render(g, mx, my, 0f);
            // Reset appears only away from the default position.
            if (off != 0) {
                reset.setBounds(tx + 47, rowY, 40, 14);
                reset.render(g, mx, my, 0f);
            }
        }

        // One button takes the full width; time-limited cosmetics share it with a renew button.
        boolean renewable = backend().isLoggedIn() && owned && expires != null && c.forSale();
        // The renew button takes at most half the row but at least enough for "Confirm" plus
        // padding, so its longest label fits.
        int renewW = renewable ? Math.min((dw - 16) / 2, Math.max(44, RenderUtil.width("Confirm") + 14)) : 0;
        // The toggle shrinks by the renew width plus a 4px gap when both are shown.
        toggle.setBounds(dx + 8, buttonsY, dw - 16 - (renewable ? renewW + 4 : 0), 16);
        boolean busy = backend().isPurchasing();
        // Labels are chosen in order: logged out, buyable, locked, then owned with equip or take
        // off.
        if (!backend().isLoggedIn()) {
            toggle.label(c.forSale() ? "Log in to buy" : "Log in to equip").style(Button.Style.SECONDARY);
            toggle.setEnabled(false);
        } else if (!owned && c.forSale()) {
            // A positive value is how many coins are missing; only when it is zero or less and
            // nothing is being bought is the button enabled.
            int missing = c.price() - coins();
            if (busy) {
                toggle.label("Buying...").style(Button.Style.PRIMARY);
            } else if (missing > 0) {
                toggle.label("Need " + Coins.format(missing) + " more").style(Button.Style.SECONDARY);
            } else if (confirming(c)) {
                toggle.label("Click to confirm").style(Button.Style.PRIMARY);
            } else {
                toggle.label("Buy for " + Coins.format(c.price())).style(Button.Style.PRIMARY);
            }
            toggle.setEnabled(!busy && missing <= 0);
        } else if (!owned) {
            toggle.label("Locked").style(Button.Style.SECONDARY);
            toggle.setEnabled(false);
        } else {
            toggle.label(equipped ? "Take off" : "Equip")
                    .style(equipped ? Button.Style.SECONDARY : Button.Style.PRIMARY);
            toggle.setEnabled(true);
        }
        toggle.render(g, mx, my, 0f);

        if (renewable) {
            renew.setBounds(dx + dw - 8 - renewW, buttonsY, renewW, 16);
            boolean affordable = coins() >= c.price();
            // Shares the confirmation state with the buy path, since renewing calls buy() as well.
            String label = busy ? "..." : confirming(c) ? "Confirm" : "Renew";
            renew.label(label).style(confirming(c) ? Button.Style.PRIMARY : Button.Style.SECONDARY);
            renew.setEnabled(!busy && affordable);
            renew.render(g, mx, my, 0f);
            if (renew.isHovered(mx, my)) {
                String tip = affordable
                        ? "+" + c.durationDays() + " days for " + Coins.format(c.price()) + " EyCoins"
                        : Coins.format(c.price() - coins()) + " more EyCoins needed";
                int tw = RenderUtil.width(tip) + 8;
                // The tooltip is centered on the pointer but kept inside the pane.
                int tipX = Math.max(dx, Math.min(dx + dw - tw, mx - tw / 2));
                RenderUtil.roundedRect(g, tipX, buttonsY - 15, tw, 12, 3, Theme.ELEMENT);
                RenderUtil.roundedOutline(g, tipX, buttonsY - 15, tw, 12, 3, Theme.BORDER);
                RenderUtil.text(g, tip, tipX + 4, buttonsY - 13, Theme.TEXT);
            }
        }
    }

    /** Money-aura options: currency picker and the note's base color. */
    private void renderMoneyOptions(GuiGraphicsExtractor g, int mx, int my, int ox, int oy, int ow) {
        // Any currency value other than "euro", including null, counts as the dollar default.
        boolean isEuro = "euro".equals(moneyStyle("currency"));
        // Splits the row into two buttons with a 4px gap; the euro button takes the odd pixel.
        int half = (ow - 4) / 2;
        // Fall back to currency codes when the full names do not fit.
        boolean roomy = half >= RenderUtil.width("€ Dollar") + 12;
        dollar.label(roomy ? "$ Dollar" : "$ USD");
        euro.label(roomy ? "€ Euro" : "€ EUR");
        dollar.setBounds(ox, oy, half, 14);
        euro.setBounds(ox + half + 4, oy, ow - half - 4, 14);
        dollar.style(isEuro ? Button.Style.SECONDARY : Button.Style.PRIMARY);
        euro.style(isEuro ? Button.Style.PRIMARY : Button.Style.SECONDARY);
        dollar.render(g, mx, my, 0f);
        euro.render(g, mx, my, 0f);

        String chosen = moneyStyle("color");
        // The default note colour follows the currency; ORing in 0xFF000000 forces full alpha on
        // the RGB value.
        int defaultColor = 0xFF000000 | (isEuro ? 0x5E9FD8 : 0x7DB46C);
        // One step per colour, clamped to 10..14px; ow 134 gives 134 / 9 ≈ 14 and ow 90 gives 10.
        swatchStep = Math.max(10, Math.min(14, ow / NOTE_COLORS.length));
        swatchX = ox + 4;
        swatchY = oy + 22;
        for (int i = 0; i < NOTE_COLORS.length; i++) {
            int cx = swatchX + i * swatchStep;
            String value = NOTE_COLORS[i];
            // Parses the hex after the leading '#' as RGB; the null entry uses the currency
            // default instead.
            int color = value == null ? defaultColor : 0xFF000000 | Integer.parseInt(value.substring(1), 16);
            boolean active = Objects.equals(value, chosen);
            // A 10x10 box around each swatch centre; mouseClicked tests the same box.
            boolean hovered = RenderUtil.hovered(mx, my, cx - 5, swatchY - 5, 10, 10);
            if (active) {
                RenderUtil.circle(g, cx, swatchY, 6, Theme.accent());
            } else if (hovered) {
                RenderUtil.circle(g, cx, swatchY, 6, ColorUtil.withAlpha(0xFFFFFF, 90));
            }
            // A card-coloured ring separates the swatch from the highlight ring drawn behind it.
            RenderUtil.circle(g, cx, swatchY, active || hovered ? 5 : 4, Theme.CARD);
            RenderUtil.circle(g, cx, swatchY, 4, color);
            if (value == null) {
                // The first swatch is the default, so it wears the currency sign itself.
                RenderUtil.scaledText(g, isEuro ? "€" : "$", cx - 1.6f, swatchY - 2.6f, 0.6f, 0xFFFFFFFF, false);
            }
        }
    }

    private int maxScroll() {
        // Zero when all rows fit, which also keeps scrolling clamped to 0.
        return Math.max(0, contentHeight - gridH);
    }

    private void renderGrid(GuiGraphicsExtractor g, int mx, int my, List<Cosmetic> items) {
        // Uses the contentHeight of the previous frame, since this frame's value is computed
        // below.
        boolean scrollbar = contentHeight > gridH;
        int inner = gridW - (scrollbar ? 7 : 0);
        int colMin = inner < 200 ? 60 : 78;
        // Fits as many columns of at least colMin as possible; inner 300 gives (300 + 6) / (78 +
        // 6) = 3 columns and tileW (300 - 12) / 3 = 96.
        columns = Math.max(1, (inner + GAP) / (colMin + GAP));
        tileW = (inner - GAP * (columns - 1)) / columns;
        // Ceiling division for rows, so a partly filled last row still counts.
        int rows = (items.size() + columns - 1) / columns;
        // Drops the gap after the last row; zero items give zero height.
        contentHeight = Math.max(0, rows * (TILE_H + GAP) - GAP);
        targetScroll = Math.max(0, Math.min(maxScroll(), targetScroll));
        scroll.setTarget((float) targetScroll);
        int offset = Math.round(scroll.get());

        boolean inside = RenderUtil.hovered(mx, my, gridX, gridY, gridW, gridH);
        // Cleared before the loop so a pointer outside the grid leaves no hovered tile.
        hoveredTile = null;

        // Tiles clip to the grid so a scrolled row never spills outside it.
        g.enableScissor(gridX - 2, gridY, gridX + gridW + 2, gridY + gridH);
        for (int i = 0; i < items.size(); i++) {
            Cosmetic c = items.get(i);
            int tx = gridX + (i % columns) * (tileW + GAP);
            int ty = gridY + (i / columns) * (TILE_H + GAP) - offset;
            // Skips rows wholly above or below the visible area.
            if (ty + TILE_H < gridY - 2 || ty > gridY + gridH) {
                continue;
            }
            boolean hovered = inside && RenderUtil.hovered(mx, my, tx, ty, tileW, TILE_H);
            if (hovered) {
                hoveredTile = c;
            }
            renderTile(g, c, tx, ty, hovered);
        }
        g.disableScissor();

        if (scrollbar) {
            // Thumb height follows the visible share with a 16px floor; gridH 200 over content 400
            // gives 100.
            int barH = Math.max(16, Math.round(gridH * (gridH / (float) contentHeight)));
            // Thumb position follows the scroll fraction; max(1, …) avoids dividing by zero.
            int barY = gridY + Math.round((gridH - barH) * (offset / (float) Math.max(1, maxScroll())));
            RenderUtil.roundedRect(g, gridX + gridW - 3, gridY, 3, gridH, 1, Theme.ELEMENT);
            RenderUtil.roundedRect(g, gridX + gridW - 3, barY, 3, barH, 1, Theme.accent(180));
        }
    }

    private void renderTile(GuiGraphicsExtractor g, Cosmetic c, int tx, int ty, boolean hovered) {
        // Hover easing is stored per cosmetic id, so each tile animates on its own.
        Animation anim = tileHover.computeIfAbsent(c.id(), k -> new Animation(0, 16f));
        anim.setTarget(hovered ? 1f : 0f);
        float hover = anim.get();

        boolean owned = owns(c);
        boolean equipped = isEquipped(c);
        boolean chosen = selected != null && selected.id().equals(c.id());
        int rarity = rarityColor(c.rarity());
        int accent = Theme.accent();

        // Hover lifts the tile: a clearly cast shadow grows underneath and the card floats up.
        int lift = Math.round(hover * 2);
        // Moves the whole tile up by as much as 2px while hovered.
        ty -= lift;
        if (hover > 0.01f) {
            RenderUtil.shadow(g, tx, ty, tileW, TILE_H, 6, 6, 0.6f * hover);
        }
        RenderUtil.roundedRect(g, tx, ty, tileW, TILE_H, 6, ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, hover));
        if (equipped) {
            RenderUtil.roundedRect(g, tx, ty, tileW, TILE_H, 6, ColorUtil.withAlpha(accent, 26));
        }

        // Thumbnail area with a rarity glow behind the glyph.
        int iconCy = ty + 24;
        RenderUtil.glow(g, tx + tileW / 2, iconCy, 24 + Math.round(hover * 4),
                ColorUtil.withAlpha(rarity, owned ? 70 + Math.round(50 * hover) : 28));
        String icon = icon(c);
        // The glyph grows slightly on hover; its y offset scales with it so it stays centered on
        // iconCy.
        float iconScale = 2.2f + 0.2f * hover;
        float iw = RenderUtil.width(icon) * iconScale;
        RenderUtil.scaledText(g, icon, tx + (tileW - iw) / 2f, iconCy - 4.5f * iconScale, iconScale,
                owned ? ColorUtil.lerp(rarity, 0xFFFFFFFF, 0.25f + 0.3f * hover) : ColorUtil.withAlpha(Theme.TEXT_DIM, 160), true);

        RenderUtil.centeredText(g, RenderUtil.trim(c.name(), tileW - 8), tx + tileW / 2, ty + TILE_H - 21,
                owned ? Theme.TEXT : Theme.TEXT_DIM);

        String r = c.rarity().toUpperCase();
        float rw = RenderUtil.width(r) * 0.7f;
        RenderUtil.scaledText(g, r, tx + (tileW - rw) / 2f, ty + TILE_H - 10, 0.7f,
                ColorUtil.withAlpha(rarity, owned ? 255 : 130), false);

        // Rarity underline.
        RenderUtil.roundedRect(g, tx + 10, ty + TILE_H - 2, tileW - 20, 2, 1,
                ColorUtil.withAlpha(rarity, owned ? 200 : 70));

        // Top corner badges: a check for equipped items, a price pill for buyable ones and a
        // locked tag for the rest; owned, unequipped items get none.
        if (equipped) {
            RenderUtil.circle(g, tx + tileW - 9, ty + 9, 6, accent);
            RenderUtil.centeredText(g, "✔", tx + tileW - 8, ty + 5, 0xFFFFFFFF);
        } else if (!owned && c.forSale()) {
            String price = Coins.format(c.price());
            // Width of the scaled price text plus room for the coin icon and padding.
            int pw = Math.round(RenderUtil.width(price) * 0.75f) + 15;
            boolean affordable = coins() >= c.price();
            RenderUtil.roundedRect(g, tx + 5, ty + 5, pw, 11, 5, ColorUtil.withAlpha(0xFF000000, 140));
            RenderUtil.roundedOutline(g, tx + 5, ty + 5, pw, 11, 5,
                    ColorUtil.withAlpha(Coins.GOLD, affordable ? 150 : 60));
            Coins.icon(g, tx + 11, ty + 10, 3);
            RenderUtil.scaledText(g, price, tx + 16, ty + 7.8f, 0.75f,
                    affordable ? Coins.GOLD_LIGHT : Theme.TEXT_DIM, false);
        } else if (!owned) {
            int lw = Math.round(RenderUtil.width("LOCKED") * 0.7f) + 8;
            RenderUtil.roundedRect(g, tx + 5, ty + 5, lw, 10, 3, ColorUtil.withAlpha(0xFF000000, 120));
            RenderUtil.scaledText(g, "LOCKED", tx + 9, ty + 7.5f, 0.7f, Theme.TEXT_DIM, false);
        }

        // Remaining lifetime of owned, time-limited cosmetics.
        String expires = owned ? expiresAt(c) : null;
        // Shown only for owned items with an expiry; Coins.remainingShort may return null, which
        // hides the badge.
        String left = expires == null ? null : Coins.remainingShort(expires);
        if (left != null) {
            int lw = Math.round(RenderUtil.width(left) * 0.7f) + 8;
            boolean soon = Coins.within(expires, 3);
            RenderUtil.roundedRect(g, tx + 5, ty + 5, lw, 10, 3,
                    ColorUtil.withAlpha(soon ? Theme.WARNING : 0xFF000000, soon ? 60 : 120));
            RenderUtil.scaledText(g, left, tx + 9, ty + 7.5f, 0.7f,
                    soon ? Theme.WARNING : Theme.TEXT_SECONDARY, false);
        }

        // Outline order is equipped, then selected, then a hover blend toward the rarity colour.
        int outline = equipped ? accent
                : chosen ? ColorUtil.withAlpha(accent, 150)
                : ColorUtil.lerp(Theme.BORDER, ColorUtil.withAlpha(rarity, owned ? 190 : 90), hover);
        RenderUtil.roundedOutline(g, tx, ty, tileW, TILE_H, 6, outline);
    }

    private boolean inPreview(double mx, double my) {
        // Covers the stage part of the preview column only, not the detail pane below it.
        return RenderUtil.hovered(mx, my, x, y + HEADER, previewW, height - HEADER - DETAIL_H);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Hit-testing relies on geometry from the last render, and the order of the checks decides
        // which overlapping area wins.
        List<Cosmetic> all = catalog();
        Cosmetic focus = focused();

        // The balance badge opens the wallet page when the current screen is the ClickGUI, and the
        // click is consumed either way.
        if (button == 1 && coinsW > 0 && RenderUtil.hovered(mx, my, coinsX, coinsY, coinsW, 16)) {
            SoundUtil.click();
            if (Minecraft.getInstance().gui.screen() instanceof ClickGUI gui) {
                gui.showPage(WalletPage.class);
            }
            return true;
        }
        if (focus != null) {
            // A click on the action button also pins the focused item, so the pane keeps showing
            // it after the pointer leaves the tile.
            if (toggle.mouseClicked(mx, my, button)) {
                selected = focus;
                return true;
            }
            // Same conditions as the renewable button, so a hidden renew button cannot be clicked.
            if (owns(focus) && expiresAt(focus) != null && focus.forSale()
                    && renew.mouseClicked(mx, my, button)) {
                selected = focus;
                return true;
            }
            if (MONEY.equals(focus.id()) && isEquipped(focus) && backend().isLoggedIn()) {
                if (dollar.mouseClicked(mx, my, button) || euro.mouseClicked(mx, my, button)) {
                    return true;
                }
                // swatchStep > 0 means the swatches were drawn in the last frame at the stored
                // position.
                if (button == 1 && swatchStep > 0) {
                    for (int i = 0; i < NOTE_COLORS.length; i++) {
                        int cx = swatchX + i * swatchStep;
                        if (RenderUtil.hovered(mx, my, cx - 5, swatchY - 5, 10, 10)) {
                            setMoney("color", NOTE_COLORS[i]);
                            return true;
                        }
                    }
                }
            }
            if (ADJUSTABLE.contains(focus.type()) && isEquipped(focus)) {
                int off = offset("glasses");
                // These guards mirror the disabled states, so clicks cannot push the offset past
                // ±6.
                if (off > -6 && up.mouseClicked(mx, my, button)) {
                    return true;
                }
                if (off < 6 && down.mouseClicked(mx, my, button)) {
                    return true;
                }
                if (off != 0 && reset.mouseClicked(mx, my, button)) {
                    return true;
                }
            }
        }
        // Starts a drag only over the stage while a player exists; the timestamp pauses auto-spin
        // at once.
        if (button == 1 && inPreview(mx, my) && Minecraft.getInstance().player != null) {
            dragging = true;
            dragLastX = mx;
            lastTouched = System.nanoTime();
            return true;
        }
        // Filter chips are checked before the tiles.
        if (!all.isEmpty() && button == 1 && RenderUtil.hovered(mx, my, gridX, y + HEADER, gridW, 16)) {
            int scrollX = Math.round(chipScroll.get());
            for (Chip chip : chips(all)) {
                if (!RenderUtil.hovered(mx, my, gridX + chip.x() - scrollX, y + HEADER, chip.w(), 16)) {
                    continue;
                }
                if (!Objects.equals(chip.type(), filter)) {
                    SoundUtil.click();
                    filter = chip.type();
                    // Stored statically as well so the next page instance starts on this filter,
                    // and the grid scroll jumps to the top because the list changed.
                    lastFilter = filter;
                    targetScroll = 0;
                    scroll.snap(0);
                    // Keep the active pill inside the visible range.
                    int cx = chip.x() - scrollX;
                    if (cx < 0) {
                        targetChipScroll += cx;
                    } else if (cx + chip.w() > gridW) {
                        targetChipScroll += cx + chip.w() - gridW;
                    }
                }
                return true;
            }
            // Anywhere else on the row belongs to the chips, never to the tiles behind them.
            return true;
        }
        // Rebuilds tile positions from the columns, tileW and scroll offset of the last render,
        // the same way renderGrid does.
        if (button == 1 && RenderUtil.hovered(mx, my, gridX, gridY, gridW, gridH)) {
            List<Cosmetic> items = visible(all);
            int offset = Math.round(scroll.get());
            for (int i = 0; i < items.size(); i++) {
                int tx = gridX + (i % columns) * (tileW + GAP);
                int ty = gridY + (i / columns) * (TILE_H + GAP) - offset;
                if (RenderUtil.hovered(mx, my, tx, ty, tileW, TILE_H)) {
                    Cosmetic c = items.get(i);
                    // A tile click selects the item and toggles it at once when it can be
                    // equipped; otherwise it only selects it and plays a click.
                    selected = c;
                    if (canEquip(c)) {
                        toggle(c);
                    } else {
                        SoundUtil.click();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void mouseDragged(double mx, double my, int button) {
        if (!dragging) {
            return;
        }
        // 1.6 degrees per pixel of horizontal movement; 10px to the right adds 16 degrees.
        yaw = (float) ((yaw + (mx - dragLastX) * 1.6) % 360);
        dragLastX = mx;
        lastTouched = System.nanoTime();
    }

    @Override
    public void mouseReleased(double mx, double my, int button) {
        // Only a real drag updates lastTouched, so a release without a drag does not pause the
        // spin.
        if (dragging) {
            // Restart the idle countdown from the release, so grabbing the model never spins it.
            lastTouched = System.nanoTime();
        }
        dragging = false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (inPreview(mx, my)) {
            // Each wheel unit turns the model 20 degrees, in the opposite direction to the wheel.
            yaw = (float) ((yaw - amount * 20) % 360);
            lastTouched = System.nanoTime();
            return true;
        }
        if (RenderUtil.hovered(mx, my, gridX, y + HEADER, gridW, 16)) {
            // 30px per wheel unit; renderChips clamps the result on the next frame.
            targetChipScroll -= amount * 30;
            return true;
        }
        if (!RenderUtil.hovered(mx, my, gridX, gridY, gridW, gridH)) {
            return false;
        }
        // 30px per wheel unit; renderGrid clamps it to the content on the next frame.
        targetScroll -= amount * 30;
        return true;
    }

    @Override
    public void onClose() {
        // Stops any drag and forgets the hover so the next opening does not show a stale detail
        // pane.
        dragging = false;
        hoveredTile = null;
    }
}
