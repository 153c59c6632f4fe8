/*
 * Lets the user rearrange HUD elements over the live game view: it draws every active element with
 * outlines and a label, and turns mouse and key input into position, scale and visibility changes.
 * A click picks the top-most element under the cursor; a drag then runs each move through
 * snapPosition, which clamps the element into the screen, optionally aligns it to nearby edges and
 * records guide lines for rendering. A right-side panel built by openPanel shows one element's
 * settings, and a left-side list of ElementRow entries toggles and selects elements. Any change
 * marks the config dirty, and closing the screen saves it and returns to the parent.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.SettingComponent;
import de.melnetra.hud.HUDElement;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.Setting;
import de.melnetra.util.InputUtil;
import de.melnetra.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * HUD editor: drag elements, right-click for style settings, scroll to scale.
 * Elements snap to screen edges, centers and each other (hold SHIFT to free-move)
 * with guides shown. Arrow keys micro-move the selection.
 */
public class HudEditorScreen extends EyScreen {

    /**
     * Largest distance in raw pixels at which a candidate edge still captures the element; best
     * starts at SNAP + 1, so a distance of exactly 4 still snaps.
     */
    private static final int SNAP = 4;
    /**
     * Static so the snapping choice and the list visibility carry over to the next editor opened
     * in the same session.
     */
    private static boolean snapping = true;
    private static boolean listOpen = true;

    private final Screen parent;

    /**
     * Selected element: outlined in the accent colour, the target of arrow keys and delete, and
     * highlighted in the element list.
     */
    private HUDElement selected;
    /**
     * Non-null only between a drag-starting click and the release; dragOffX/dragOffY hold where
     * the element was grabbed, relative to its top-left corner, in raw pixels.
     */
    private HUDElement dragging;
    private double dragOffX;
    private double dragOffY;

    /**
     * Guide line positions from the last snapPosition call, or null when that axis did not snap;
     * drawn only while dragging.
     */
    private Integer guideX;
    private Integer guideY;

    /**
     * Element whose settings panel is open, or null; the panel's slide animation targets 1 while
     * this is set.
     */
    private HUDElement panelElement;
    private final ScrollList panelList = new ScrollList(4);
    private final Animation panelAnim = new Animation(0f, 14f);

    private final ScrollList elementList = new ScrollList(3);
    private final Animation listAnim = new Animation(listOpen ? 1f : 0f, 14f);
    private final List<Button> toolbar = new ArrayList<>();

    public HudEditorScreen() {
        this(null);
    }

    public HudEditorScreen(Screen parent) {
        super("HUD Editor");
        this.parent = parent;
        // Labels are suppliers, so the toggle buttons show the current static flag on every frame.
        toolbar.add(new Button(() -> listOpen ? "Hide List" : "Elements",
                Button.Style.SECONDARY, () -> listOpen = !listOpen));
        toolbar.add(new Button(() -> "Snap: " + (snapping ? "On" : "Off"),
                Button.Style.SECONDARY, () -> snapping = !snapping));
        toolbar.add(new Button("Reset All", Button.Style.DANGER, this::resetAll));
        toolbar.add(new Button("Done", Button.Style.PRIMARY, this::onClose));
        for (HUDElement element : MelneTra.get().hud().getElements()) {
            elementList.add(new ElementRow(element));
        }
    }

    private void resetAll() {
        MelneTra.get().hud().resetAll();
        closePanel();
        MelneTra.get().notifications().push("HUD reset", "All HUD elements restored", NotificationType.INFO);
    }

    @Override
    protected boolean useBlur() {
        return false;
    }

    @Override
    protected int dimAlpha() {
        return 50;
    }

    private int screenW() {
        return width;
    }

    private int screenH() {
        return height;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int sw = screenW();
        int sh = screenH();
        // Called once per frame before any element renders.
        HUDElement.beginFrame();

        // Center guides.
        RenderUtil.rect(g, sw / 2, 0, 1, sh, 0x18FFFFFF);
        RenderUtil.rect(g, 0, sh / 2, sw, 1, 0x18FFFFFF);

        // While dragging, the dragged element counts as hovered even if the cursor has moved off
        // it.
        HUDElement hovered = dragging == null ? elementAt(mouseX, mouseY) : dragging;
        for (HUDElement e : MelneTra.get().hud().getElements()) {
            if (!e.isActive()) continue;
            // Elements render and are hit-tested in raw screen pixels from getX/getY, not in the
            // scaled space that renderScaled uses.
            e.render(g, sw, sh, true);
            int x = e.getX(sw);
            int y = e.getY(sh);
            int w = e.getScaledWidth();
            int h = e.getScaledHeight();
            if (e == selected || e == dragging) {
                RenderUtil.outline(g, x - 1, y - 1, w + 2, h + 2, Theme.accent());
                String info = e.getDisplayName() + "  " + Math.round(e.scale.getDouble() * 100) + "%";
                // The name and scale label goes above the element, or below it when the element
                // sits within 12 px of the top edge; scale 1.25 shows as "125%".
                int ly = y > 12 ? y - 11 : y + h + 2;
                RenderUtil.rect(g, x - 1, ly - 1, RenderUtil.width(info) + 4, 10, Theme.accent(220));
                RenderUtil.text(g, info, x + 1, ly, 0xFFFFFFFF);
            } else if (e == hovered) {
                RenderUtil.outline(g, x - 1, y - 1, w + 2, h + 2, 0x90FFFFFF);
            } else {
                RenderUtil.outline(g, x - 1, y - 1, w + 2, h + 2, 0x30FFFFFF);
            }
        }

        if (dragging != null) {
            if (guideX != null) RenderUtil.rect(g, guideX, 0, 1, sh, Theme.accent(200));
            if (guideY != null) RenderUtil.rect(g, 0, guideY, sw, 1, Theme.accent(200));
        }
        // Called last so the toolbar and panels drawn by renderScaled sit on top of the elements
        // and guides.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Toolbar.
        int total = 0;
        // Each button takes its width plus a 4 px gap; with four 60 px buttons total is 256, and
        // the strip starts at (vw - 256) / 2 to centre it.
        for (Button b : toolbar) total += b.preferredWidth() + 4;
        int bx = (vw - total) / 2;
        RenderUtil.roundedRect(g, bx - 6, 4, total + 8, 24, 7, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, bx - 6, 4, total + 8, 24, 7, Theme.BORDER);
        for (Button b : toolbar) {
            int w = b.preferredWidth();
            b.setBounds(bx, 8, w, 16);
            b.render(g, mx, my, delta);
            bx += w + 4;
        }
        // The usage hint shows only when nothing is selected and no settings panel is open.
        if (selected == null && panelElement == null) {
            String hint = "Drag to move  •  Scroll to scale  •  Right-click for style  •  SHIFT disables snapping";
            RenderUtil.centeredText(g, hint, vw / 2, vh - 14, Theme.TEXT_SECONDARY);
        }

        // Element list panel.
        listAnim.setTarget(listOpen ? 1f : 0f);
        float l = Animation.easeOutCubic(listAnim.get());
        if (l > 0.01f) {
            int w = 150;
            // Slides in from the left: at l = 0, x = 8 - 160 = -152 (off-screen); at l = 1, x = 8.
            int x = Math.round(8f - (1f - l) * (w + 10));
            int y = 36;
            int h = listHeight();
            RenderUtil.roundedRect(g, x, y, w, h, 8, Theme.panel(Theme.PANEL));
            RenderUtil.roundedOutline(g, x, y, w, h, 8, Theme.BORDER);
            RenderUtil.text(g, "HUD Elements", x + 8, y + 6, Theme.TEXT);
            elementList.setBounds(x + 5, y + 18, w - 10, h - 22);
            elementList.render(g, mx, my, delta);
        }

        // Element settings panel.
        panelAnim.setTarget(panelElement != null ? 1f : 0f);
        float p = Animation.easeOutCubic(panelAnim.get());
        // Also requires panelElement, because the panel content reads it; after closePanel the
        // panel disappears at once instead of sliding out.
        if (p > 0.01f && panelElement != null) {
            int w = 180;
            // Mirror of the list slide: at p = 1, x = vw - 188; at p = 0, x = vw + 2, just past
            // the right edge.
            int x = Math.round(vw - 8 - w + (1f - p) * (w + 10));
            int y = 36;
            int h = vh - 44;
            RenderUtil.roundedRect(g, x, y, w, h, 8, Theme.panel(Theme.PANEL));
            RenderUtil.roundedOutline(g, x, y, w, h, 8, Theme.BORDER);
            RenderUtil.text(g, RenderUtil.trim(panelElement.getDisplayName(), w - 30), x + 8, y + 7, Theme.TEXT);
            // This hit box matches the one onClick tests for closing the panel (vw - 188 + 162,
            // 40); both must change together.
            boolean closeHover = RenderUtil.hovered(mx, my, x + w - 18, y + 4, 14, 14);
            RenderUtil.text(g, "✖", x + w - 15, y + 7, closeHover ? Theme.ERROR : Theme.TEXT_DIM);
            panelList.setBounds(x + 5, y + 22, w - 10, h - 26);
            panelList.render(g, mx, my, delta);
        }
    }

    /** Top-most visible element at the given raw (unscaled) position. */
    private HUDElement elementAt(double rawX, double rawY) {
        List<HUDElement> elements = MelneTra.get().hud().getElements();
        // Searches from the end because the render loop draws later elements on top, so the first
        // hit is the visible one.
        for (int i = elements.size() - 1; i >= 0; i--) {
            HUDElement e = elements.get(i);
            if (!e.isActive()) continue;
            int x = e.getX(screenW());
            int y = e.getY(screenH());
            if (rawX >= x && rawY >= y && rawX < x + e.getScaledWidth() && rawY < y + e.getScaledHeight()) return e;
        }
        return null;
    }

    private boolean overPanels(double mx, double my) {
        // Panel rectangles must match the ones renderScaled uses at full slide; the toolbar counts
        // only where a button is actually hovered.
        if (listOpen && RenderUtil.hovered(mx, my, 8, 36, 150, listHeight())) return true;
        if (panelElement != null && RenderUtil.hovered(mx, my, vw - 188, 36, 180, vh - 44)) return true;
        return RenderUtil.hovered(mx, my, 0, 0, vw, 30) && toolbarHit(mx, my);
    }

    private int listHeight() {
        // A 22 px header plus 21 px per row: five elements give 127, capped at vh - 60 so the list
        // stays on screen.
        return Math.min(vh - 60, 22 + MelneTra.get().hud().getElements().size() * 21);
    }

    private boolean toolbarHit(double mx, double my) {
        for (Button b : toolbar) if (b.isHovered(mx, my)) return true;
        return false;
    }

    /**
     * Rebuilds the panel from scratch each time, so opening another element discards the previous
     * rows and scroll position.
     */
    private void openPanel(HUDElement element) {
        panelElement = element;
        panelList.clear();
        panelList.resetScroll();
        panelList.add(new Label("Style", true));
        for (Setting<?> setting : element.getSettings()) {
            panelList.add(SettingComponent.create(setting));
        }
        panelList.add(new Label("Actions", true));
        Button reset = panelList.add(new Button("Reset Element", Button.Style.SECONDARY,
                () -> {
                    element.reset();
                    MelneTra.get().config().markDirty();
                }));
        // add returns the component, so the row height can be set after it is added to the list.
        reset.height = 18;
        Button hide = panelList.add(new Button("Hide Element", Button.Style.DANGER,
                () -> {
                    element.setVisible(false);
                    MelneTra.get().config().markDirty();
                    closePanel();
                }));
        hide.height = 18;
        de.melnetra.modules.Module owner = element.getOwner();
        // The module shortcut is added only when the element has an owner that has settings.
        if (owner != null && owner.hasSettings()) {
            Button moduleSettings = panelList.add(new Button("Module Settings",
                    Button.Style.SECONDARY, () -> {
                        // Reuse the open ClickGUI when we came from it; otherwise open a fresh one.
                        ClickGUI gui = parent instanceof ClickGUI cg ? cg : new ClickGUI();
                        // The screen is switched before openModule is called on the ClickGUI.
                        minecraft.gui.setScreen(gui);
                        gui.openModule(owner);
                    }));
            moduleSettings.height = 18;
        }
    }

    private void closePanel() {
        panelElement = null;
    }

    /** Place an element with screen-edge and cross-element snapping. */
    private void snapPosition(HUDElement e, double rawX, double rawY, boolean snap) {
        int sw = screenW();
        int sh = screenH();
        int w = e.getScaledWidth();
        int h = e.getScaledHeight();
        int x = (int) Math.round(rawX);
        int y = (int) Math.round(rawY);
        // Clamps first, so the element stays fully on screen whether or not snapping applies.
        x = Math.max(0, Math.min(sw - w, x));
        y = Math.max(0, Math.min(sh - h, y));
        // Guides are cleared on every call; only candidates that win below set them again.
        guideX = null;
        guideY = null;
        if (snap) {
            // candidate target edges and the guide they would draw.
            List<int[]> xs = new ArrayList<>();
            List<int[]> ys = new ArrayList<>();
            xs.add(new int[]{0, 0});
            xs.add(new int[]{sw - w, sw - 1});
            xs.add(new int[]{sw / 2 - w / 2, sw / 2});
            ys.add(new int[]{0, 0});
            ys.add(new int[]{sh - h, sh - 1});
            ys.add(new int[]{sh / 2 - h / 2, sh / 2});
            for (HUDElement o : MelneTra.get().hud().getElements()) {
                if (o == e || !o.isActive()) continue;
                int ox = o.getX(sw);
                int oy = o.getY(sh);
                int ow = o.getScaledWidth();
                int oh = o.getScaledHeight();
                xs.add(new int[]{ox, ox});               // align left edges
                xs.add(new int[]{ox + ow - w, ox + ow}); // align right edges
                // Leaves a 2 px gap next to the other element; the guide is drawn in the middle of
                // that gap.
                xs.add(new int[]{ox + ow + 2, ox + ow + 1}); // place to the right
                xs.add(new int[]{ox - w - 2, ox - 1});       // place to the left
                ys.add(new int[]{oy, oy});
                ys.add(new int[]{oy + oh - h, oy + oh});
                ys.add(new int[]{oy + oh + 2, oy + oh + 1});
                ys.add(new int[]{oy - h - 2, oy - 1});
            }
            int best = SNAP + 1;
            for (int[] c : xs) {
                int d = Math.abs(c[0] - x);
                // The nearest candidate within SNAP wins, and it must keep the element inside the
                // screen; on a tie the earlier entry wins because of the strict comparison.
                // Example: sw = 400, w = 50, x = 173 gives the centre candidate 175 at distance 2,
                // so x becomes 175 and guideX becomes 200.
                if (d < best && c[0] >= 0 && c[0] <= sw - w) {
                    best = d;
                    x = c[0];
                    guideX = c[1];
                }
            }
            // Reset so the vertical search is independent of how far the horizontal snap moved.
            best = SNAP + 1;
            for (int[] c : ys) {
                int d = Math.abs(c[0] - y);
                if (d < best && c[0] >= 0 && c[0] <= sh - h) {
                    best = d;
                    y = c[0];
                    guideY = c[1];
                }
            }
        }
        e.setPosition(x, y, sw, sh);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Toolbar buttons get the first chance at every click, ahead of the panels and elements.
        for (Button b : toolbar) if (b.mouseClicked(mx, my, button)) return true;
        if (panelElement != null) {
            int px = vw - 188;
            if (RenderUtil.hovered(mx, my, px + 180 - 18, 40, 14, 14)) {
                closePanel();
                SoundUtil.click();
                return true;
            }
            // Clicks inside the settings panel are consumed even when no row handles them, so they
            // never reach elements behind it.
            if (RenderUtil.hovered(mx, my, px, 36, 180, vh - 44)) {
                panelList.mouseClicked(mx, my, button);
                return true;
            }
        }
        // overPanels also covers the settings panel and toolbar, but those cases were handled
        // above; what remains here is the element list.
        if (listOpen && overPanels(mx, my)) {
            elementList.mouseClicked(mx, my, button);
            return true;
        }

        // Converts from the scaled UI space to raw pixels, where HUD element positions live.
        double rawX = mx * scale;
        double rawY = my * scale;
        HUDElement hit = elementAt(rawX, rawY);
        // A click on empty space clears the selection and closes the panel, and returns false so
        // the click is not consumed.
        if (hit == null) {
            selected = null;
            closePanel();
            return false;
        }
        selected = hit;
        if (button == 3) { // right mouse -> open style panel
            openPanel(hit);
            SoundUtil.click();
        } else if (button == 1) { // left mouse -> drag
            dragging = hit;
            dragOffX = rawX - hit.getX(screenW());
            dragOffY = rawY - hit.getY(screenH());
            // An open panel follows the element being dragged.
            if (panelElement != null && panelElement != hit) openPanel(hit);
        }
        return true;
    }

    @Override
    protected void onDrag(double mx, double my, int button) {
        if (dragging != null) {
            // 225 / 229: left / right shift
            boolean snap = snapping && !InputUtil.isKeyDown(225)
                    && !InputUtil.isKeyDown(229);
            // Subtracting the grab offset keeps the same point of the element under the cursor
            // during the drag.
            snapPosition(dragging, mx * scale - dragOffX, my * scale - dragOffY, snap);
            return;
        }
        // Without an element drag, drags go to both lists, for example to move their scroll bars
        // or sliders.
        panelList.mouseDragged(mx, my, button);
        elementList.mouseDragged(mx, my, button);
    }

    @Override
    protected void onRelease(double mx, double my, int button) {
        if (dragging != null) {
            dragging = null;
            guideX = null;
            guideY = null;
            // The config is marked dirty once per drag, at release, not on every mouse move.
            MelneTra.get().config().markDirty();
        }
        panelList.mouseReleased(mx, my, button);
        elementList.mouseReleased(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        if (panelElement != null && RenderUtil.hovered(mx, my, vw - 188, 36, 180, vh - 44)) {
            return panelList.mouseScrolled(mx, my, amount);
        }
        if (listOpen && overPanels(mx, my)) {
            return elementList.mouseScrolled(mx, my, amount);
        }
        HUDElement hit = elementAt(mx * scale, my * scale);
        if (hit == null) return false;
        selected = hit;
        int sw = screenW();
        int sh = screenH();
        double cx = hit.getX(sw) + hit.getScaledWidth() / 2.0;
        double cy = hit.getY(sh) + hit.getScaledHeight() / 2.0;
        // signum makes each scroll event one 0.05 step whatever its magnitude: scale 1.00 becomes
        // 1.05 or 0.95.
        hit.scale.set(hit.scale.getDouble() + Math.signum(amount) * 0.05);
        // Re-places the element so its centre stays fixed while it resizes; snapping is off so
        // scaling never jumps to a guide, but the clamp still applies.
        snapPosition(hit, cx - hit.getScaledWidth() / 2.0, cy - hit.getScaledHeight() / 2.0, false);
        return true;
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        // While a panel control captures keys, every key goes to it, so arrow keys and delete edit
        // text instead of moving or hiding the selection.
        if (panelList.isCapturingKeys()) return panelList.keyPressed(event);
        int key = event.key();
        if (key == 41 && panelElement != null) { // escape
            closePanel();
            return true;
        }
        if (selected != null) {
            // SHIFT moves ten pixels per press instead of one.
            int step = event.hasShiftDown() ? 10 : 1;
            int dx = 0;
            int dy = 0;
            if (key == 80) dx = -step;       // left
            else if (key == 79) dx = step;   // right
            else if (key == 82) dy = -step;  // up
            else if (key == 81) dy = step;   // down
            if (dx != 0 || dy != 0) {
                // Routed through snapPosition with snapping off, so an arrow move still stops at
                // the screen edges.
                snapPosition(selected, selected.getX(screenW()) + dx, selected.getY(screenH()) + dy, false);
                MelneTra.get().config().markDirty();
                return true;
            }
            if (key == 76) { // delete
                selected.setVisible(false);
                MelneTra.get().config().markDirty();
                // Hiding the selected element also closes its panel if it is open, and clears the
                // selection.
                if (panelElement == selected) closePanel();
                selected = null;
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onChar(CharacterEvent event) {
        // Typed characters go only to the settings panel.
        return panelList.charTyped(event);
    }

    @Override
    public void onClose() {
        // Pending changes are saved before returning to the parent screen, which may be null.
        MelneTra.get().config().saveActiveAsync();
        minecraft.gui.setScreen(parent);
    }

    /** A row in the element list: toggle + style shortcut. */
    private final class ElementRow extends Component {
        private final HUDElement element;
        private final Animation toggle;

        ElementRow(HUDElement element) {
            this.element = element;
            this.height = 18;
            // Starts at the element's current state, so the switch does not slide on its first
            // frame.
            this.toggle = new Animation(element.isActive() ? 1f : 0f);
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            boolean hovered = isHovered(mx, my);
            boolean active = element.isActive();
            int bg = element == selected ? Theme.accent(50) : (hovered ? Theme.CARD_HOVER : Theme.CARD);
            RenderUtil.roundedRect(g, x, y, width, height, 4, bg);
            RenderUtil.text(g, RenderUtil.trim(element.getDisplayName(), width - 36), x + 5, y + 5,
                    active ? Theme.TEXT : Theme.TEXT_DIM);
            // The target follows isActive every frame, so the switch also animates when visibility
            // changes elsewhere, such as through the delete key.
            toggle.setTarget(active ? 1f : 0f);
            SettingComponent.drawSwitch(g, x + width - 26, y + 3, toggle.get());
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!isHovered(mx, my)) return false;
            SoundUtil.click();
            // The rightmost 30 px of the row is the switch area; showing an element also enables
            // its owner module when that module is off.
            if (mx >= x + width - 30) {
                if (element.isActive()) {
                    element.setVisible(false);
                } else {
                    element.setVisible(true);
                    de.melnetra.modules.Module owner = element.getOwner();
                    if (owner != null && !owner.isEnabled()) owner.setEnabled(true);
                }
                MelneTra.get().config().markDirty();
            } else if (element.isActive()) {
                selected = element;
                // Button 3 opens the style panel; if a panel is already open, it switches to this
                // element instead of staying on the old one.
                if (button == 3 || panelElement != null) openPanel(element);
            } else {
                // Inactive elements cannot be selected from the list; the user is told to turn
                // them on with the switch first.
                MelneTra.get().notifications().push(element.getDisplayName(),
                        "Enable it with the switch first", NotificationType.INFO);
            }
            return true;
        }
    }
}
