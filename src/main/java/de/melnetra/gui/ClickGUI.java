/*
 * Draws the main menu panel, a sidebar of navigation entries beside the selected page, and routes
 * mouse and key input to that page. Each entry either holds a Page drawn inside the panel or a
 * function that builds a separate screen, and selectNav handles both kinds. For page entries it
 * calls onClose on the old page, onOpen on the new one, and restarts the indicator and fade
 * animations. The static lastPage outlives each instance so a new panel reopens on the page last
 * chosen. layout() recomputes geometry from the virtual size for both drawing and click hit tests,
 * and removal saves the config.
 */
package de.melnetra.gui;

import de.melnetra.MelneTra;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.screens.AboutPage;
import de.melnetra.gui.screens.CosmeticsPage;
import de.melnetra.gui.screens.FriendsScreen;
import de.melnetra.gui.screens.HudEditorScreen;
import de.melnetra.gui.screens.ModulesPage;
import de.melnetra.gui.screens.OnlinePage;
import de.melnetra.gui.screens.Page;
import de.melnetra.gui.screens.ProfilesPage;
import de.melnetra.gui.screens.SettingsPage;
import de.melnetra.gui.screens.WalletPage;
import de.melnetra.util.ColorUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** The main panel — left sidebar plus the current page. */
public class ClickGUI extends EyScreen {

    /**
     * Sidebar width in virtual pixels; it also places the divider, the content x origin, the
     * attention dot and the Friends badge.
     */
    private static final int SIDEBAR = 118;
    private static final int NAV_HEIGHT = 20;
    /** NAV_HEIGHT clamped down on small windows so all items still fit. */
    private int navH = NAV_HEIGHT;
    /**
     * Static, so it is shared by every ClickGUI instance; it stores a class rather than a page,
     * and only selectNav sets it.
     */
    private static Class<? extends Page> lastPage;

    /**
     * The two short constructors leave exactly one of page or screen non-null; code elsewhere
     * treats page() == null as a launcher entry.
     */
    private record NavEntry(String icon, String label, Page page,
                            java.util.function.Function<ClickGUI, net.minecraft.client.gui.screens.Screen> screen) {
        NavEntry(String icon, String label, Page page) { this(icon, label, page, null); }
        NavEntry(String icon, String label, java.util.function.Function<ClickGUI, net.minecraft.client.gui.screens.Screen> screen) {
            this(icon, label, null, screen); }
    }
    /**
     * Matched against a launcher entry's label to find the Friends row for its badge, so it must
     * equal the label used in buildNav.
     */
    private static final String FRIENDS = "Friends";

    /**
     * Kept as a field because openModule calls openDetail on it, and it must be initialized before
     * nav since buildNav reads it.
     */
    private final ModulesPage modulesPage = new ModulesPage();
    private final List<NavEntry> nav = buildNav();

    private List<NavEntry> buildNav() {
        java.util.List<NavEntry> list = new java.util.ArrayList<>();
        list.add(new NavEntry("▦", "Modules", modulesPage));
        list.add(new NavEntry("✚", "HUD Editor", HudEditorScreen::new));
        list.add(new NavEntry("✦", "Cosmetics", new CosmeticsPage()));
        list.add(new NavEntry("●", "EyCoins", new WalletPage()));
        // The Advent entry exists only if inSeason() is true when the panel is built, so every
        // later entry's index shifts by one.
        if (de.melnetra.gui.screens.AdventPage.inSeason())
            list.add(new NavEntry("❄", "Advent", new de.melnetra.gui.screens.AdventPage()));
        list.add(new NavEntry("◎", "Online", new OnlinePage()));
        list.add(new NavEntry("☺", "Friends", FriendsScreen::new));
        list.add(new NavEntry("⚙", "Settings", new SettingsPage()));
        list.add(new NavEntry("☰", "Profiles", new ProfilesPage()));
        list.add(new NavEntry("ℹ", "About", new AboutPage()));
        return java.util.List.copyOf(list);
    }
    private int current = 0;

    private final Animation indicator = new Animation(0, 14f);
    private final Animation pageFade = new Animation(1f, 12f);
    /**
     * One hover animation per entry, indexed in parallel with nav, which is why this field comes
     * after nav.
     */
    private final Animation[] navHover = new Animation[nav.size()];

    /**
     * Panel rectangle in virtual coordinates, rewritten by layout() before every render and click.
     */
    private int px, py, pw, ph;
    /**
     * Starts false, so the press that opened the menu cannot close it; keyReleased sets it.
     */
    private boolean menuKeyReleased;

    public ClickGUI() {
        super("MelneTra");
        for (int i = 0; i < navHover.length; i++) navHover[i] = new Animation(0, 16f);
        // Sticky: reopening the menu lands on the page you left.
        current = 0;
        // Launcher entries have a null page and never match, so only page entries can be restored;
        // with no match current stays 0.
        for (int i = 0; i < nav.size(); i++)
            if (lastPage != null && lastPage.isInstance(nav.get(i).page())) current = i;
        // Snapping instead of animating keeps the indicator from sliding in from the first row on
        // open.
        indicator.snap(current);
    }

    @Override
    protected void init() {
        super.init();
        currentPage().onOpen();
    }

    public Page getCurrentPage() { return currentPage(); }

    private Page currentPage() { return nav.get(current).page(); }

    /** Unread chat + pending friend requests — drives the Friends sidebar badge. */
    private static int friendsBadgeCount() {
        de.melnetra.backend.Backend bk = de.melnetra.MelneTra.get().backend();
        de.melnetra.backend.Models.Friends f = bk.friends().get();
        return bk.chat().totalUnread() + (f == null ? 0 : f.incoming().size());
    }

    /** True when the daily reward can be claimed right now (pulsing sidebar dot). */
    private static boolean dailyReady() {
        de.melnetra.backend.Backend bk = de.melnetra.MelneTra.get().backend();
        // Returns false when logged out, without reading the daily state.
        if (!bk.isLoggedIn()) return false;
        de.melnetra.backend.Models.Daily d = bk.daily().get();
        return d != null && d.claimable();
    }

    private void selectNav(int idx) {
        de.melnetra.util.SoundUtil.click();
        // A launcher entry leaves current and the current page untouched; the new screen receives
        // this panel through apply.
        if (nav.get(idx).page() == null) { // launcher entry → opens its own screen
            minecraft.gui.setScreen(nav.get(idx).screen().apply(this));
            return;
        }
        // Re-selecting the active page only plays the click sound.
        if (idx == current) return;
        currentPage().onClose();
        current = idx;
        lastPage = currentPage().getClass();
        // The target is a row index; renderScaled turns the animated value into a y offset.
        indicator.setTarget(idx);
        // The fade restarts from 0 on every switch. The content starts 6px lower at pf=0 and
        // settles at pf=1.
        pageFade.snap(0);
        pageFade.setTarget(1);
        currentPage().onOpen();
    }

    /** Switch to a page by sidebar position. */
    public void showPage(int index) { selectNav(Math.max(0, Math.min(nav.size() - 1, index))); }

    /** Switch to the page of this type (throws if it isn't in the nav). */
    @SuppressWarnings("unchecked")
    public <P extends Page> P showPage(Class<P> type) {
        // The first entry whose page is an instance of type wins, so a supertype such as Page
        // matches the first page entry.
        for (int i = 0; i < nav.size(); i++)
            if (type.isInstance(nav.get(i).page())) { selectNav(i); return (P) nav.get(i).page(); }
        throw new IllegalArgumentException("No page " + type.getSimpleName());
    }

    /** True while this panel has a page of the given type in its sidebar. */
    public boolean hasPage(Class<? extends Page> type) {
        for (NavEntry e : nav) if (type.isInstance(e.page())) return true;
        return false;
    }

    /** Open a feature's settings detail. */
    public void openModule(de.melnetra.modules.Module module) {
        // Assumes the Modules page is entry 0, as buildNav adds it first.
        selectNav(0);
        modulesPage.openDetail(module);
    }

    private void layout() {
        // The panel keeps a 12px margin on every side of the window, is capped at 600×360 and is
        // centered.
        pw = Math.min(vw - 24, 600);
        ph = Math.min(vh - 24, 360);
        px = (vw - pw) / 2;
        py = (vh - ph) / 2;
        // Shrink nav slots when the window is too short (always ≥ 14px tall).
        navH = Math.max(14, Math.min(NAV_HEIGHT, (ph - 48 - 6) / nav.size() - 2));
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        layout();
        float o = Animation.easeOutCubic(openAnimation.get());

        // Panel entrance: scale pop from center.
        g.pose().pushMatrix();
        // Scale goes from 0.94 to 1 and the panel rises from 10px lower; translating to the center
        // and back makes it scale about the screen center.
        float s = 0.94f + 0.06f * o;
        g.pose().translate(vw / 2f, vh / 2f + (1f - o) * 10f);
        g.pose().scale(s, s);
        g.pose().translate(-vw / 2f, -vh / 2f);

        int accent = Theme.accent();
        // Panel shadow + body.
        RenderUtil.shadow(g, px, py, pw, ph, 10, 8, o);
        RenderUtil.roundedRect(g, px, py, pw, ph, 10, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, px, py, pw, ph, 10, ColorUtil.withAlpha(Theme.BORDER, 0xFF));
        // Sidebar.
        RenderUtil.roundedRect(g, px + 1, py + 1, SIDEBAR, ph - 2, 9, Theme.panel(Theme.SIDEBAR));
        RenderUtil.rect(g, px + SIDEBAR, py + 8, 1, ph - 16, Theme.BORDER);

        // Brand logo — eye with pupil.
        RenderUtil.circle(g, px + 20, py + 21, 8, Theme.accent(0x5A));
        RenderUtil.circle(g, px + 20, py + 21, 4, 0xFF0B0B0E);
        RenderUtil.circle(g, px + 20, py + 21, 2, 0xFFFFFFFF);
        RenderUtil.scaledText(g, "Ey", px + 33, py + 14, 1.3f, accent, false);
        RenderUtil.scaledText(g, "Client", px + 33 + RenderUtil.width("Ey") * 1.3f, py + 14,
                1.3f, Theme.TEXT, false);
        RenderUtil.text(g, "v" + MelneTra.VERSION, px + 33, py + 27, Theme.TEXT_DIM);

        // Nav entries.
        int navY = py + 48;
        float ind = indicator.get();
        // Rows are navH + 2 apart, so with navH = 20 an indicator value of 1.5 sits 33px below
        // navY while it slides between rows.
        int indY = Math.round(navY + ind * (navH + 2));
        RenderUtil.roundedRect(g, px + 8, indY, 102, navH, 5, Theme.accent(45));
        RenderUtil.roundedRect(g, px + 8, indY + 4, 2, navH - 8, 1, accent);

        int activeNav = current;
        for (int i = 0; i < nav.size(); i++) {
            NavEntry e = nav.get(i);
            int ny = navY + i * (navH + 2);
            boolean hov = RenderUtil.hovered(mx, my, px + 8, ny, 102, navH);
            navHover[i].setTarget(hov ? 1f : 0f);
            float h = navHover[i].get();
            // The active row gets no hover fill because the indicator already covers it.
            if (h > 0.01f && i != activeNav) {
                RenderUtil.roundedRect(g, px + 8, ny, 102, navH, 5,
                        ColorUtil.withAlpha(0xFFFFFF, Math.round(12 * h)));
            }
            int color = i == activeNav ? Theme.TEXT
                    : ColorUtil.lerp(Theme.TEXT_SECONDARY, Theme.TEXT, h);
            RenderUtil.text(g, e.icon(), px + 18, ny + (navH - 8) / 2,
                    i == activeNav ? accent : color);
            RenderUtil.text(g, e.label(), px + 32 + Math.round(h * 2f), ny + (navH - 8) / 2, color);
            // Attention dot on the right edge: pulsing gold = daily reward ready to claim,
            // red = today's calendar door waiting.
            boolean adventWaiting = e.page() instanceof de.melnetra.gui.screens.AdventPage
                    && de.melnetra.gui.screens.AdventPage.doorWaiting();
            if (((e.page() instanceof WalletPage) && dailyReady()) || adventWaiting) {
                int dot = adventWaiting ? de.melnetra.gui.screens.AdventPage.RED : Coins.GOLD;
                // A sine over milliseconds / 260 pulses the outer ring's alpha between 60 and 140,
                // one cycle about every 1.6 seconds.
                float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 260.0));
                int dx = px + SIDEBAR - 20, dy = ny + navH / 2;
                RenderUtil.circle(g, dx, dy, 4, ColorUtil.withAlpha(dot, Math.round(60 + 80 * pulse)));
                RenderUtil.circle(g, dx, dy, 2, dot);
            }
            // Friends badge — unread chat + pending requests (pinned to the right edge).
            if (e.page() == null && FRIENDS.equals(e.label())) {
                int unread = friendsBadgeCount();
                if (unread > 0) {
                    // Counts above 99 read "99+"; the badge is at least 11px wide and is
                    // right-aligned 14px inside the sidebar edge.
                    String n = unread > 99 ? "99+" : String.valueOf(unread);
                    int bw = Math.max(11, RenderUtil.width(n) + 6);
                    int bx = px + SIDEBAR - 14 - bw;
                    RenderUtil.roundedRect(g, bx, ny + (navH - 11) / 2, bw, 11, 5, accent);
                    RenderUtil.text(g, n, bx + (bw - RenderUtil.width(n)) / 2 + 1,
                            ny + (navH - 11) / 2 + 2, 0xFFFFFFFF);
                }
            }
        }

        // Sidebar footer — active-module counter + current profile name, anchored to the
        // panel bottom but never drawn over the last nav item (short windows clip instead).
        int navBottom = navY + nav.size() * (navH + 2) + 4;
        long active = MelneTra.get().modules().countEnabled();
        if (py + ph - 30 >= navBottom)
            RenderUtil.text(g, active + " active modules", px + 12, py + ph - 30, Theme.TEXT_DIM);
        if (py + ph - 18 >= navBottom)
            RenderUtil.text(g, RenderUtil.trim("☰ " + MelneTra.get().profiles().getActive(), SIDEBAR - 20),
                    px + 12, py + ph - 18, Theme.TEXT_SECONDARY);

        // Page content area.
        Page page = currentPage();
        float pf = pageFade.get();
        int cx = px + SIDEBAR + 14;
        int cy = py + 12 + Math.round((1f - pf) * 6f);
        // Bounds are reset every frame, so the page follows window resizes and the fade's vertical
        // offset.
        page.setBounds(cx, cy, pw - SIDEBAR - 26, ph - 24);
        page.render(g, mx, my, delta);

        g.pose().popMatrix();
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Recomputed here so hit boxes match the drawn rows; the test ignores the entrance scale,
        // so rows match exactly once the animation settles.
        layout();
        int navY = py + 48;
        for (int i = 0; i < nav.size(); i++) {
            int ny = navY + i * (navH + 2);
            if (RenderUtil.hovered(mx, my, px + 8, ny, 102, navH)) {
                selectNav(i);
                return true;
            }
        }
        // Clicks that miss every nav row go to the current page.
        return currentPage().mouseClicked(mx, my, button);
    }

    @Override
    protected void onRelease(double mx, double my, int button) {
        currentPage().mouseReleased(mx, my, button);
    }

    @Override
    protected void onDrag(double mx, double my, int button) {
        currentPage().mouseDragged(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        return currentPage().mouseScrolled(mx, my, amount);
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        if (currentPage().keyPressed(event)) return true;
        // The menu key closes the panel only after the page has declined the key, is not capturing
        // text, and the key has been released once since opening.
        if (!currentPage().isCapturingKeys()
                && event.key() == MelneTra.get().settings().menuKeybind.getKey() && menuKeyReleased) {
            onClose();
            return true;
        }
        return false;
    }

    /** Only close on a second press (after the key was released once). */
    @Override
    public boolean keyReleased(KeyEvent event) {
        // Set on any release of the menu key, which arms the next press to close the panel.
        if (event.key() == MelneTra.get().settings().menuKeybind.getKey()) menuKeyReleased = true;
        return super.keyReleased(event);
    }

    @Override
    protected boolean onChar(CharacterEvent event) {
        return currentPage().charTyped(event);
    }

    @Override
    public void removed() {
        // The page is closed before the base removal releases text input, and then the active
        // config is saved asynchronously.
        currentPage().onClose();
        super.removed();
        MelneTra.get().config().saveActiveAsync();
    }
}
