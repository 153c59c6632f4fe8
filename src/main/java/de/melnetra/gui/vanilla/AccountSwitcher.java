/*
 * Draws a clickable account pill and, when it is open, a drop-down panel of the accounts known to
 * AccountManager, and sends clicks on it back to AccountManager. render stores the pill's position
 * and width, and renderMenu rebuilds the row list and the menu bounds on every frame. mouseClicked
 * hit-tests against those stored values, so it depends on an earlier render having laid them out.
 * While a device-code login or another busy task is running, account rows show no hover and a
 * click inside the menu can only reach the Cancel target.
 */
package de.melnetra.gui.vanilla;

import de.melnetra.account.AccountManager;
import de.melnetra.account.AccountStore;
import de.melnetra.account.MicrosoftAuth;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Compact account pill: the current account's face and name, and a drop-down menu
 * with the current account at the top, switchable accounts, an "add account"
 * action and the active device-code / busy line, in a rounded panel style.
 * {@code mouseClicked} returns whether it consumed the click.
 */
final class AccountSwitcher {
    /**
     * Pixel sizes shared by drawing and hit-testing, so changing ROW_H moves both the rows and the
     * Cancel target that mouseClicked derives from the last row.
     */
    private static final int PILL_H = 16, ROW_H = 22, MENU_W = 170;

    private final Minecraft mc = Minecraft.getInstance();
    private final AccountManager accounts = AccountManager.get();
    /**
     * Face profiles keyed by the raw uuid string; an unparsable uuid makes the lambda return null,
     * which computeIfAbsent does not store, so it is parsed again on every call.
     */
    private final Map<String, ResolvableProfile> profiles = new HashMap<>();

    private boolean open;
    /**
     * Pill geometry written by render and read by mouseClicked for the toggle hit-test.
     */
    private int x, y, pillW;
    /** Clickable rows of the open menu ({@code account == null} for the add row). */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Menu bounds from the last renderMenu; menuH lets mouseClicked treat clicks outside the panel
     * as close-clicks.
     */
    private int menuX, menuY, menuH;

    private record Row(int y, AccountStore.Account account, boolean current, boolean add) {}

    AccountSwitcher() { accounts.reload(); }

    boolean isOpen() { return open; }

    void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        this.x = x;
        this.y = y;
        String name = mc.getUser().getName();
        String busy = accounts.busy();
        // While a task is busy and the menu is closed, the pill shows the busy text in accent
        // color instead of the player name.
        String label = busy != null && !open ? busy : name;
        // 22 px covers the face and its left gap, and 14 px covers the arrow; a label 50 px wide
        // gives pillW 86.
        pillW = 22 + RenderUtil.width(label) + 14;
        boolean hovered = RenderUtil.hovered(mx, my, x, y, pillW, PILL_H);

        RenderUtil.roundedRect(g, x, y, pillW, PILL_H, 8,
                ColorUtil.withAlpha(!hovered && !open ? 0x0B0B0E : 0x1C1C24, 190));
        RenderUtil.roundedOutline(g, x, y, pillW, PILL_H, 8, open ? Theme.accent(170) : Theme.BORDER);
        face(g, accounts.currentUuid(), x + 5, y + 3, 10);
        RenderUtil.text(g, label, x + 19, y + 4, busy != null && !open ? Theme.accent() : Theme.TEXT_SECONDARY);
        RenderUtil.text(g, open ? "▴" : "▾", x + pillW - 11, y + 4, Theme.TEXT_DIM);

        if (open) renderMenu(g, mx, my);
    }

    private void renderMenu(GuiGraphicsExtractor g, int mx, int my) {
        // Rows are rebuilt on each frame so that mouseClicked only sees the layout that was last
        // drawn.
        rows.clear();
        menuX = x;
        menuY = y + PILL_H + 4;
        String busy = accounts.busy();
        MicrosoftAuth.DeviceCode code = accounts.deviceCode();

        List<AccountStore.Account> list = new ArrayList<>();
        AccountStore.Account current = null;
        for (AccountStore.Account a : accounts.accounts()) {
            if (accounts.isCurrent(a)) current = a; else list.add(a);
        }
        // current first; a session without a stored entry still gets a row with its face and refresh
        if (current == null) {
            // Entry made up from the live session (its third field is null) so the current player
            // always appears on the first row.
            current = new AccountStore.Account(accounts.currentUuid(), mc.getUser().getName(), null);
        }
        list.addFirst(current);

        // Height is 6 padding, the account rows, a 1 px separator, the add row and 4 padding;
        // three accounts give 6+66+1+22+4 = 99, and a device code adds 46 for 145.
        int h = 6 + list.size() * ROW_H + 1 + ROW_H + 4;
        if (code != null) h += 46;
        else if (busy != null) h += accounts.cancellable() ? 30 : 18;
        menuH = h;

        RenderUtil.shadow(g, menuX, menuY, MENU_W, h, 6, 8, 0.5F);
        RenderUtil.roundedRect(g, menuX, menuY, MENU_W, h, 6, ColorUtil.withAlpha(0x111116, 245));
        RenderUtil.roundedOutline(g, menuX, menuY, MENU_W, h, 6, Theme.BORDER);

        int ry = menuY + 4;
        for (AccountStore.Account a : list) {
            boolean isCurrent = a == current;
            // Hover is off while busy, which matches mouseClicked returning before it checks any
            // row.
            boolean hovered = busy == null && RenderUtil.hovered(mx, my, menuX + 3, ry, MENU_W - 6, ROW_H);
            if (hovered) RenderUtil.roundedRect(g, menuX + 3, ry, MENU_W - 6, ROW_H, 4, Theme.ELEMENT_HOVER);
            face(g, a.uuid(), menuX + 8, ry + 3, 16);
            RenderUtil.text(g, RenderUtil.trim(a.name(), 80), menuX + 30, ry + 7,
                    isCurrent ? Theme.TEXT : Theme.TEXT_SECONDARY);
            // The current row offers a refresh on hover and otherwise reads "Active"; other rows
            // show a switch hint only while hovered.
            String hint = isCurrent ? (hovered ? "↻ Refresh" : "Active") : (hovered ? "Switch ›" : "");
            int hintColor = isCurrent && !hovered ? Theme.SUCCESS : Theme.accent();
            RenderUtil.text(g, hint, menuX + MENU_W - 8 - RenderUtil.width(hint), ry + 7, hintColor);
            rows.add(new Row(ry, a, isCurrent, false));
            ry += ROW_H;
        }

        RenderUtil.rect(g, menuX + 6, ry, MENU_W - 12, 1, Theme.BORDER);
        ry += 1;
        boolean addHovered = busy == null && RenderUtil.hovered(mx, my, menuX + 3, ry, MENU_W - 6, ROW_H);
        if (addHovered) RenderUtil.roundedRect(g, menuX + 3, ry, MENU_W - 6, ROW_H, 4, Theme.ELEMENT_HOVER);
        RenderUtil.text(g, "+  Add account", menuX + 10, ry + 7, busy == null ? Theme.accent() : Theme.TEXT_DIM);
        // The add row is recorded last, so mouseClicked can find the status area just below it
        // from rows.getLast().
        rows.add(new Row(ry, null, false, true));
        ry += ROW_H;

        if (code != null) {
            RenderUtil.text(g, "Sign in at " + code.verificationUri().replaceFirst("^https?://(www\\.)?", ""),
                    menuX + 10, ry + 2, Theme.TEXT_SECONDARY);
            RenderUtil.scaledText(g, code.userCode(), menuX + 10, ry + 14, 1.5F, Theme.TEXT, true);
            RenderUtil.text(g, "Code copied · Cancel", menuX + 10, ry + 32, Theme.TEXT_DIM);
            // Cancel is placed right after the dim "Code copied · " text, so on hover the same
            // word is drawn again on top in the error color.
            int cancelX = menuX + 10 + RenderUtil.width("Code copied · ");
            if (RenderUtil.hovered(mx, my, cancelX, ry + 30, RenderUtil.width("Cancel"), 12))
                RenderUtil.text(g, "Cancel", cancelX, ry + 32, Theme.ERROR);
        } else if (busy != null) {
            RenderUtil.text(g, RenderUtil.trim(busy, MENU_W - 20), menuX + 10, ry + 3, Theme.accent());
            if (accounts.cancellable()) {
                boolean hover = RenderUtil.hovered(mx, my, menuX + 10, ry + 13, RenderUtil.width("Cancel"), 12);
                RenderUtil.text(g, "Cancel", menuX + 10, ry + 15, hover ? Theme.ERROR : Theme.TEXT_DIM);
            }
        }
    }

    /** @return whether the click was consumed. */
    boolean mouseClicked(double mx, double my) {
        if (RenderUtil.hovered(mx, my, x, y, pillW, PILL_H)) {
            open = !open;
            // Accounts are reloaded each time the menu opens so the list picks up outside changes.
            if (open) accounts.reload();
            return true;
        }
        if (!open) return false;
        if (!RenderUtil.hovered(mx, my, menuX, menuY, MENU_W, menuH)) {
            open = false; // a click outside closes the menu and is consumed
            return true;
        }

        MicrosoftAuth.DeviceCode code = accounts.deviceCode();
        if (code != null) {
            // The last row is the add row, so its y plus ROW_H gives the same ry that renderMenu
            // used; the offsets 30 and 13 must match the ones renderMenu draws with.
            int ry = rows.isEmpty() ? 0 : rows.getLast().y() + ROW_H;
            int cancelX = menuX + 10 + RenderUtil.width("Code copied · ");
            if (RenderUtil.hovered(mx, my, cancelX, ry + 30, RenderUtil.width("Cancel"), 12))
                accounts.cancelLogin();
            return true;
        }
        if (accounts.busy() != null) {
            int ry = rows.isEmpty() ? 0 : rows.getLast().y() + ROW_H;
            if (accounts.cancellable() && RenderUtil.hovered(mx, my, menuX + 10, ry + 13, RenderUtil.width("Cancel"), 12))
                accounts.cancelLogin();
            return true;
        }
        // At most one row is acted on: adding, refreshing the current account, or switching to
        // another one.
        for (Row row : rows) {
            if (!RenderUtil.hovered(mx, my, menuX + 3, row.y(), MENU_W - 6, ROW_H)) continue;
            if (row.add()) accounts.addAccount();
            else if (row.current()) accounts.refreshCurrent();
            else accounts.select(row.account());
            return true;
        }
        // A click inside the panel that misses every row is still consumed so it does not reach
        // what lies underneath.
        return true;
    }

    void close() { open = false; }

    private void face(GuiGraphicsExtractor g, String uuid, int x, int y, int size) {
        ResolvableProfile profile = profiles.computeIfAbsent(uuid, id -> {
            try {
                // An undashed hex uuid is split into groups of 8-4-4-4 and the rest, so 32 hex
                // digits become the usual dashed form that UUID.fromString accepts.
                String dashed = id.contains("-") ? id
                        : id.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                                "$1-$2-$3-$4-$5");
                return ResolvableProfile.createUnresolved(UUID.fromString(dashed));
            } catch (IllegalArgumentException e) {
                // UUID.fromString throws IllegalArgumentException on a malformed string, and this
                // results in a placeholder rather than a crash.
                return null;
            }
        });
        // Without a profile, a plain square of the face size is drawn so the row layout stays the
        // same.
        if (profile != null) PlayerFaceExtractor.extractRenderState(g, profile, x, y, size);
        else RenderUtil.rect(g, x, y, size, size, Theme.ELEMENT_HOVER);
    }
}
