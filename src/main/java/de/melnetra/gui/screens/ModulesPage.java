/*
 * Renders a module browser with a header (search field and wrapping category chips) above a
 * scrollable one- or two-column grid of module cards. A card's gear, or button 3 anywhere on it,
 * swaps the page to a detail view whose components live in a ScrollList. While detail is set, all
 * rendering and input go to that view. render and mouseClicked each recompute the same chip
 * layout, filtered list and card geometry, so the two must stay in step or clicks will land on the
 * wrong card. Category and search text filter the list, targetScroll and scroll drive the animated
 * offset, and listening marks the one module whose keybind is waiting for the next key.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.KeybindComponent;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.SettingComponent;
import de.melnetra.gui.components.TextField;
import de.melnetra.modules.Category;
import de.melnetra.modules.Module;
import de.melnetra.settings.Setting;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class ModulesPage extends Page {

    /**
     * Card height and the spacing between cards, both across and down; render and mouseClicked
     * both use these for placement and hit-testing.
     */
    private static final int CARD_HEIGHT = 46;
    private static final int GAP = 6;

    /**
     * chipLayout overwrites this on every call with the bottom of the last chip row plus 24; with
     * a single row, cy is y + 30, which gives 54 again.
     */
    private int header = 54;
    private final TextField search = new TextField("Search modules...", 32).icon("\u2315");
    private Category category; // null = all

    /**
     * Eases toward targetScroll; render clamps targetScroll before setting it as the target.
     */
    private final Animation scroll = new Animation(0, 18f);
    private double targetScroll;
    private int contentHeight;

    /**
     * One hover animation per module, created on the first draw of its card and kept afterwards.
     */
    private final Map<Module, Animation> hoverAnims = new HashMap<>();
    private Module listening;

    private Module detail;
    private final ScrollList detailList = new ScrollList(4);
    private final Animation detailAnim = new Animation(0, 12f);
    private final Button backButton = new Button("\u2039 Back", Button.Style.GHOST, this::closeDetail);

    public ModulesPage() {
        super("Modules", "\u25a6");
        // Any edit to the query jumps back to the top, since the old offset may exceed the shorter
        // list.
        search.onChange(s -> targetScroll = 0);
    }

    @Override
    public void onOpen() {
        // Drops any pending key capture so the page never reopens waiting for a key.
        listening = null;
    }

    /**
     * Rebuilds the detail list from scratch in a fixed order: keybind, then settings, then a HUD
     * section only when the module has HUD elements. Snapping detailAnim to 0 and targeting 1
     * restarts the 12 px slide-in in renderDetail.
     */
    public void openDetail(Module module) {
        detail = module;
        listening = null;
        detailList.clear();
        detailList.resetScroll();
        detailList.add(new Label("General", true));
        detailList.add(SettingComponent.create(module.getKeybind()));
        if (module.hasSettings()) {
            detailList.add(new Label("Settings", true));
            for (Setting<?> setting : module.getSettings()) detailList.add(SettingComponent.create(setting));
        }
        if (!module.getHudElements().isEmpty()) {
            detailList.add(new Label("HUD", true));
            // A supplier, so the count is read again when the label renders rather than fixed
            // here.
            detailList.add(new Label(() -> module.getHudElements().size() + " HUD element(s) - position, scale and style in the HUD Editor", Theme.TEXT_DIM, false));
            Button open = new Button("Open HUD Editor", Button.Style.SECONDARY,
                    () -> Minecraft.getInstance().gui.setScreen(new HudEditorScreen(Minecraft.getInstance().gui.screen())));
            open.height = 18;
            detailList.add(open);
        }
        detailAnim.snap(0f);
        detailAnim.setTarget(1f);
    }

    private void closeDetail() {
        // Only clears the reference; the old components stay in detailList until the next
        // openDetail clears them.
        detail = null;
    }

    private List<Module> filtered() {
        // A query that is blank after trimming matches everything; otherwise it is a
        // case-insensitive substring test on name or description, so " Fly " behaves as "fly".
        // Results keep registry order.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Module> list = new ArrayList<>();
        for (Module m : MelneTra.get().modules().getModules()) {
            if (category != null && m.getCategory() != category) continue;
            if (!query.isEmpty()
                    && !m.getName().toLowerCase(Locale.ROOT).contains(query)
                    && !m.getDescription().toLowerCase(Locale.ROOT).contains(query)) continue;
            list.add(m);
        }
        return list;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (detail != null) {
            renderDetail(g, mx, my, delta);
            return;
        }
        // The active count covers all modules, not just the filtered ones.
        long active = MelneTra.get().modules().countEnabled();
        drawHeader(g, active + " of " + MelneTra.get().modules().getModules().size() + " modules active");

        search.setBounds(x + width - 130, y + 2, 130, 16);
        search.render(g, mx, my, delta);

        // chipLayout must run before top is computed below, because it updates header when the
        // chips wrap onto more rows.
        List<int[]> chips = chipLayout();
        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            // Index 0 is the "All" chip with a null category; index i maps to Category.values()[i
            // - 1].
            chip(g, mx, my, c[0], c[1], chipLabel(i), i == 0 ? null : Category.values()[i - 1]);
        }

        int top = y + header;
        int areaH = height - header;
        List<Module> modules = filtered();

        int cols = width > 330 ? 2 : 1;
        // 6 px are held back for the scrollbar; at width 400 this gives (400 - 6 - 6) / 2 = 194 px
        // per card.
        int cardW = (width - GAP * (cols - 1) - 6) / cols;
        // Ceiling division, so a half-filled last row still counts.
        int rows = (modules.size() + cols - 1) / cols;
        // The trailing gap is dropped: 5 modules in 2 columns give 3 rows, 3 * 52 - 6 = 150.
        contentHeight = rows * (CARD_HEIGHT + GAP) - GAP;
        // Keeps the target between 0 and the overflow height; when everything fits, the maximum is
        // 0 and scrolling has no effect.
        targetScroll = Math.max(0, Math.min(Math.max(0, contentHeight - areaH), targetScroll));
        scroll.setTarget((float) targetScroll);
        int offset = Math.round(scroll.get());

        if (modules.isEmpty()) {
            String msg = category == Category.COMBAT && search.getText().isBlank()
                    ? "No combat modules - MelneTra is a fair-play client" : "No modules found";
            RenderUtil.centeredText(g, msg, x + width / 2, top + 30, Theme.TEXT_DIM);
        }

        // cards below the chips must never paint over them - hover only inside the content area
        boolean inside = RenderUtil.hovered(mx, my, x, top, width, areaH);
        g.enableScissor(x, top, x + width, top + areaH);
        for (int i = 0; i < modules.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int px = x + col * (cardW + GAP);
            int py = top + row * (CARD_HEIGHT + GAP) - offset;
            // Skips cards lying wholly above or below the visible area; partly visible ones are
            // drawn and clipped by the scissor.
            if (py + CARD_HEIGHT < top || py > top + areaH) continue;
            // Passing -1000 coordinates stops any card from showing hover when the pointer is over
            // the header.
            drawCard(g, modules.get(i), px, py, cardW, inside ? mx : -1000, inside ? my : -1000);
        }
        g.disableScissor();

        if (contentHeight > areaH) {
            // The thumb size is proportional to the visible fraction with a 16 px minimum, for
            // example areaH 200 and contentHeight 400 give 100.
            int barH = Math.max(16, Math.round(areaH * ((float) areaH / contentHeight)));
            // The thumb position follows offset as a fraction of the maximum scroll; Math.max
            // keeps the divisor at 1 or more.
            int barY = top + Math.round((areaH - barH) * ((float) offset / Math.max(1, contentHeight - areaH)));
            RenderUtil.roundedRect(g, x + width - 3, top, 3, areaH, 1, Theme.ELEMENT);
            RenderUtil.roundedRect(g, x + width - 3, barY, 3, barH, 1, Theme.accent(180));
        }
    }

    private static String chipLabel(int index) {
        if (index == 0) return "All";
        Category c = Category.values()[index - 1];
        return c.getIcon() + " " + c.getDisplayName();
    }

    /**
     * Lays out the "All" chip plus one per category left to right, starting a new row 19 px lower
     * when a chip would pass the right edge. The cx > x check puts a chip that is too wide on a
     * row of its own instead of wrapping forever. Each entry is {x, y, width}.
     */
    private List<int[]> chipLayout() {
        List<int[]> result = new ArrayList<>();
        int cx = x;
        int cy = y + 30;
        for (int i = 0; i <= Category.values().length; i++) {
            int w = RenderUtil.width(chipLabel(i)) + 12;
            if (cx + w > x + width && cx > x) {
                cx = x;
                cy += 19;
            }
            result.add(new int[]{cx, cy, w});
            cx += w + 4;
        }
        header = cy - y + 24;
        return result;
    }

    private int chip(GuiGraphicsExtractor g, int mx, int my, int cx, int cy, String label, Category c) {
        int w = RenderUtil.width(label) + 12;
        // The "All" chip passes null, so it is the active one when no category is selected.
        boolean active = category == c;
        boolean hovered = RenderUtil.hovered(mx, my, cx, cy, w, 15);
        int bg = active ? Theme.accent(200) : hovered ? Theme.ELEMENT_HOVER : Theme.ELEMENT;
        RenderUtil.roundedRect(g, cx, cy, w, 15, 7, bg);
        RenderUtil.text(g, label, cx + 6, cy + 4, active ? 0xFFFFFFFF : hovered ? Theme.TEXT : Theme.TEXT_SECONDARY);
        return cx + w + 4;
    }

    private void drawCard(GuiGraphicsExtractor g, Module m, int px, int py, int w, int mx, int my) {
        // on is the toggle animation's progress; it blends colours from the off look to the on
        // look rather than switching them.
        Animation hover = hoverAnims.computeIfAbsent(m, k -> new Animation(0, 16f));
        boolean hovered = RenderUtil.hovered(mx, my, px, py, w, CARD_HEIGHT);
        hover.setTarget(hovered ? 1f : 0f);
        float h = hover.get();
        float on = m.getToggleAnimation().get();
        int accent = Theme.accent();

        int bg = ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, h);
        // When fully on, the background moves 10% of the way toward the accent colour.
        bg = ColorUtil.lerp(bg, ColorUtil.lerp(bg, accent, 0.10f), on);
        RenderUtil.roundedRect(g, px, py, w, CARD_HEIGHT, 6, bg);
        RenderUtil.roundedOutline(g, px, py, w, CARD_HEIGHT, 6,
                ColorUtil.lerp(ColorUtil.lerp(Theme.BORDER, ColorUtil.withAlpha(0xFFFFFF, 60), h), ColorUtil.withAlpha(accent, 200), on));
        if (on > 0.02f) {
            // The left accent bar grows to 30 px as the module turns on and stays centred
            // vertically; below 0.02 it is not drawn at all.
            int barH = Math.round(30 * on);
            RenderUtil.roundedRect(g, px + 3, py + (CARD_HEIGHT - barH) / 2, 2, barH, 1, accent);
        }

        int textX = px + 10;
        // 50 px on the right are left free for the switch and gear.
        int textW = w - 50;
        RenderUtil.text(g, RenderUtil.trim(m.getName(), textW), textX, py + 7, ColorUtil.lerp(Theme.TEXT, 0xFFFFFFFF, on));
        g.pose().pushMatrix();
        g.pose().translate(textX, py + 18);
        g.pose().scale(0.8f, 0.8f);
        // The description is drawn at 0.8 scale, so its trim width is divided by 0.8 to fill the
        // same on-screen width as the name.
        RenderUtil.text(g, RenderUtil.trim(m.getDescription(), (int) (textW / 0.8f)), 0, 0, Theme.TEXT_DIM);
        g.pose().popMatrix();

        // keybind pill + category tag on the bottom row
        boolean isListening = listening == m;
        // mouseClicked repeats this label choice because the pill width, and so its hit box,
        // depends on the text.
        String key = isListening ? "Press key..." : m.getKeybind().isBound() ? m.getKeybind().getKeyName() : "No key";
        int pillW = Math.max(40, RenderUtil.width(key) + 10);
        int pillX = textX;
        int pillY = py + CARD_HEIGHT - 17;
        KeybindComponent.drawKeyPill(g, pillX, pillY, pillW, key, isListening,
                RenderUtil.hovered(mx, my, pillX, pillY, pillW, 14));

        String cat = m.getCategory().getDisplayName();
        g.pose().pushMatrix();
        g.pose().translate(pillX + pillW + 6, pillY + 4);
        g.pose().scale(0.75f, 0.75f);
        RenderUtil.text(g, cat.toUpperCase(Locale.ROOT), 0, 0, ColorUtil.withAlpha(Theme.TEXT_DIM, 200));
        g.pose().popMatrix();

        SettingComponent.drawSwitch(g, px + w - 32, py + 8, on);

        // mouseClicked uses the same condition, and its gear hit box at px + w - 25, py +
        // CARD_HEIGHT - 20 matches the one drawn here.
        if (m.hasSettings() || !m.getHudElements().isEmpty()) {
            int gx = px + w - 22;
            int gy = py + CARD_HEIGHT - 18;
            boolean gearHovered = RenderUtil.hovered(mx, my, gx - 3, gy - 2, 16, 15);
            if (gearHovered) RenderUtil.roundedRect(g, gx - 3, gy - 2, 16, 15, 3, Theme.ELEMENT_HOVER);
            RenderUtil.text(g, "\u2699", gx, gy + 1, gearHovered ? accent : Theme.TEXT_SECONDARY);
        }
    }

    private void renderDetail(GuiGraphicsExtractor g, int mx, int my, float delta) {
        float a = detailAnim.get();
        // Offset in pixels that shrinks from 12 to 0 as detailAnim reaches 1; it moves both the
        // title and the list.
        int slide = Math.round((1f - a) * 12);
        backButton.setBounds(x, y, 50, 16);
        backButton.render(g, mx, my, delta);
        // Starts at x + 58 to clear the 50 px back button.
        RenderUtil.scaledText(g, detail.getName(), x + 58 + slide, y + 2, 1.4f, Theme.TEXT, false);
        RenderUtil.text(g, detail.getCategory().getIcon() + " " + detail.getCategory().getDisplayName()
                + "  \u2022  " + detail.getDescription(), x, y + 22, Theme.TEXT_DIM);

        float on = detail.getToggleAnimation().get();
        String state = detail.isEnabled() ? "Enabled" : "Disabled";
        // Right-aligned just left of the switch drawn below.
        RenderUtil.text(g, state, x + width - 32 - RenderUtil.width(state), y + 4,
                detail.isEnabled() ? Theme.accent() : Theme.TEXT_DIM);
        SettingComponent.drawSwitch(g, x + width - 26, y + 2, on);

        detailList.setBounds(x, y + 38 + slide, width, height - 38);
        detailList.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // In detail mode the back button wins first, then button 1 in the 28 px area around the
        // top-right switch toggles the module, and everything else goes to the list.
        if (detail != null) {
            if (backButton.mouseClicked(mx, my, button)) return true;
            if (RenderUtil.hovered(mx, my, x + width - 28, y, 28, 16) && button == 1) {
                detail.toggle();
                return true;
            }
            return detailList.mouseClicked(mx, my, button);
        }

        if (search.mouseClicked(mx, my, button)) return true;

        // Recomputed so the chip hit boxes match the current width, exactly as render placed them.
        List<int[]> chips = chipLayout();
        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            if (RenderUtil.hovered(mx, my, c[0], c[1], c[2], 15)) {
                category = i == 0 ? null : Category.values()[i - 1];
                targetScroll = 0;
                SoundUtil.click();
                return true;
            }
        }

        int top = y + header;
        // Clicks outside the content area return here without cancelling a pending key capture.
        if (!RenderUtil.hovered(mx, my, x, top, width, height - header)) return false;
        List<Module> modules = filtered();
        int cols = width > 330 ? 2 : 1;
        int cardW = (width - GAP * (cols - 1) - 6) / cols;
        // Uses the same rounded animated offset as render so hit boxes line up with the drawn
        // cards.
        int offset = Math.round(scroll.get());
        for (int i = 0; i < modules.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int px = x + col * (cardW + GAP);
            int py = top + row * (CARD_HEIGHT + GAP) - offset;
            if (!RenderUtil.hovered(mx, my, px, py, cardW, CARD_HEIGHT)) continue;

            Module m = modules.get(i);
            String key = listening == m ? "Press key..." : m.getKeybind().isBound() ? m.getKeybind().getKeyName() : "No key";
            int pillW = Math.max(40, RenderUtil.width(key) + 10);
            int pillY = py + CARD_HEIGHT - 17;
            boolean onPill = RenderUtil.hovered(mx, my, px + 10, pillY, pillW, 14);
            boolean onGear = (m.hasSettings() || !m.getHudElements().isEmpty())
                    && RenderUtil.hovered(mx, my, px + cardW - 25, py + CARD_HEIGHT - 20, 16, 15);
            // Order matters: pill first (button 3 unbinds to -1, any other button starts or stops
            // capture for this module), then gear or button 3 opens details, then button 1
            // toggles. Any other click on a card is still consumed.
            if (onPill) {
                if (button == 3) { m.getKeybind().set(-1); listening = null; }
                else listening = listening == m ? null : m;
                SoundUtil.click();
            } else if (onGear || button == 3) {
                SoundUtil.click();
                openDetail(m);
            } else if (button == 1) {
                listening = null;
                m.toggle();
            }
            return true;
        }
        // A click in empty content space cancels key capture.
        listening = null;
        return false;
    }

    @Override
    public void mouseReleased(double mx, double my, int button) {
        if (detail != null) detailList.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseDragged(double mx, double my, int button) {
        if (detail != null) detailList.mouseDragged(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (detail != null) return detailList.mouseScrolled(mx, my, amount);
        // 28 px per scroll unit; the result may go out of range until the next render clamps it.
        targetScroll -= amount * 28;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (detail != null) {
            if (detailList.keyPressed(event)) return true;
            // The list gets first refusal, so key 41 only closes the detail view when no component
            // consumed it.
            if (event.key() == 41) { closeDetail(); return true; }
            return false;
        }
        if (listening != null) {
            int key = event.key();
            // While capturing, keys 76 and 42 clear the binding, key 41 leaves it unchanged, and
            // any other key becomes the new binding; capture ends after a single key either way.
            if (key == 76 || key == 42) listening.getKeybind().set(-1);
            else if (key != 41) listening.getKeybind().set(key);
            listening = null;
            SoundUtil.click();
            return true;
        }
        if (search.keyPressed(event)) return true;
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (detail != null) return detailList.charTyped(event);
        // Typing a printable, non-blank character while nothing is focused focuses the search
        // field so the character goes into it; this is skipped during key capture.
        if (!search.isFocused() && listening == null && event.isAllowedChatCharacter() && !event.codepointAsString().isBlank()) {
            search.setFocused(true);
        }
        return search.charTyped(event);
    }

    @Override
    public boolean isCapturingKeys() {
        // True whenever a keybind capture, the search field or a detail-list component needs raw
        // keys.
        return listening != null || search.isFocused() || (detail != null && detailList.isCapturingKeys());
    }
}
