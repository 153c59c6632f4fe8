package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.HUDElement;
import de.melnetra.mixin.BossHealthOverlayAccessor;
import de.melnetra.mixin.HudAccessor;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.Setting;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Move, scale or hide Vanilla's action bar (the notification over the hotbar)
 * and its boss bar. The HUD designer gets a real element for both; while
 * enabled the vanilla bars are drawn at those elements.
 */
public class ActionBossBar extends de.melnetra.modules.Module {

    /**
     * Set by the constructor so the static render hooks can reach the module's settings and
     * elements; null until the module is constructed, and then the hooks draw vanilla unchanged.
     */
    private static ActionBossBar instance;

    /** Vanilla draws the action bar 68 pixels above the screen's bottom. */
    private static final int ACTION_BAR_Y = 68;

    /**
     * Width of vanilla's boss bar sprite; also the element width and the placeholder bar length.
     */
    private static final int BAR_W = 182;
    /** Row height of vanilla's boss bar layout. */
    private static final int BAR_STEP = 19;

    private final BooleanSetting hideActionBar = add(new BooleanSetting(
            "Hide Action Bar", "Do not show the action bar at all", false));
    private final BooleanSetting hideBossBar = add(new BooleanSetting(
            "Hide Boss Bar", "Do not show boss bars at all", false));

    private final Bar actionBar;
    private final Bar bossBar;

    public ActionBossBar() {
        super("Action & Boss Bar", "Move, scale or hide the action bar and the boss bar", Category.RENDER);
        instance = this;

        actionBar = hud(new Bar("action_bar", "Action Bar", 0.5, 0.76) {
            @Override
            public boolean hasContent() {
                return !hideActionBar.isEnabled() && actionMessage() != null;
            }

            @Override
            public int getWidth() {
                Component m = actionMessage();
                return (m != null ? RenderUtil.font().width(m) : RenderUtil.width("Action Bar")) + 4;
            }

            @Override
            public int getHeight() {
                return 12;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                // While a real message exists nothing is drawn here, because vanilla draws the
                // real message into this element through renderActionBar.
                if (preview) {
                    Component m = actionMessage();
                    if (m != null) return;
                    g.text(RenderUtil.font(), "Action Bar", 2, 2, 0xFFFFFFFF, true);
                }
            }
        });

        bossBar = hud(new Bar("boss_bar", "Boss Bar", 0.5, 0.0) {
            @Override
            public boolean hasContent() {
                return !hideBossBar.isEnabled() && bossBars() > 0;
            }

            @Override
            public int getWidth() {
                return BAR_W;
            }

            @Override
            public int getHeight() {
                // One row per drawn bar, minus the gap under the last one; with no bars it still
                // reserves one row, e.g. 19 * 1 - 5 = 14 pixels.
                return BAR_STEP * Math.max(1, shownBossBars(mc.getWindow().getGuiScaledHeight())) - 5;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                // Real bars are drawn by vanilla via renderBossBar, so the placeholder appears
                // only in preview with no active boss events.
                if (preview && bossBars() <= 0) {
                    // The placeholder gets name + health bar so it is clearly recognisable.
                    g.text(RenderUtil.font(), "Boss Bar", (BAR_W - RenderUtil.width("Boss Bar")) / 2, 0, 0xFFFFFFFF, true);
                    Identifier bg = Identifier.withDefaultNamespace("boss_bar/pink_background");
                    Identifier fg = Identifier.withDefaultNamespace("boss_bar/pink_progress");
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, bg, BAR_W, 5, 0, 0, 0, 9, BAR_W, 5);
                    // Progress width 121 of 182 shows a partly filled bar, so the placeholder
                    // reads as a health bar.
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, fg, BAR_W, 5, 0, 0, 0, 9, 121, 5);
                    return;
                }
            }
        });
    }

    /**
     * Base for elements that show vanilla's own bars: the style settings are
     * hidden and no background of the element is drawn.
     */
    private abstract static class Bar extends HUDElement {
        Bar(String id, String name, double x, double y) {
            super(id, name, x, y);
            // These elements draw vanilla's fixed-size art, so the style options that
            // would recolour or resize it would have no effect.
            for (Setting s : List.of(textColor, accentLabel, textShadow,
                    background, backgroundColor, rounded, border, borderColor, dropShadow)) {
                // Hidden rather than removed, so stored values of these shared settings stay
                // untouched.
                s.visibleWhen(() -> false);
            }
        }

        @Override
        protected boolean drawsOwnBackground() {
            // Returning true keeps the base class from painting a background behind vanilla's art.
            return true;
        }
    }

    private static Component actionMessage() {
        HudAccessor hud = (HudAccessor) mc.gui.hud;
        // A message counts only while its display time is above zero; an expired message yields
        // null and the element reports no content.
        return hud.melnetra$overlayMessageTime() > 0 ? hud.melnetra$overlayMessage() : null;
    }

    private static int bossBars() {
        return ((BossHealthOverlayAccessor) mc.gui.hud.getBossOverlay()).melnetra$events().size();
    }

    /** How many bars the boss overlay actually draws (it stops at a third of the screen height). */
    private static int shownBossBars(int guiHeight) {
        int count = bossBars();
        int shown = 0;
        // Mirrors the boss overlay's stop rule; the first bar always counts, e.g. guiHeight 240
        // stops once y reaches 80, giving 4 bars (12, 31, 50, 69 then 88).
        int y = 12; // y of the first bar
        while (shown < count) {
            shown++;
            y += BAR_STEP;
            if (y >= guiHeight / 3) break;
        }
        return shown;
    }

    private static boolean active() {
        return instance != null && instance.isEnabled();
    }

    public static void renderActionBar(GuiGraphicsExtractor g, Runnable vanilla) {
        if (!active()) {
            vanilla.run();
            return;
        }
        // Hidden wins over everything: vanilla is skipped entirely.
        if (instance.hideActionBar.isEnabled()) return;
        Component m = actionMessage();
        // With no message, or the element switched off in the designer, vanilla draws at its usual
        // place.
        if (m == null || !instance.actionBar.isVisible()) {
            vanilla.run();
            return;
        }
        // Same width as getWidth, so the shifted vanilla origin matches the element's top-left
        // corner.
        int w = RenderUtil.font().width(m) + 4;
        // Vanilla centres the action bar horizontally.
        moved(g, instance.actionBar, g.guiWidth() / 2 - w / 2f, g.guiHeight() - ACTION_BAR_Y - 6, vanilla);
    }

    public static void renderBossBar(GuiGraphicsExtractor g, Runnable vanilla) {
        if (!active()) {
            vanilla.run();
            return;
        }
        // Hidden wins over everything: vanilla is skipped entirely.
        if (instance.hideBossBar.isEnabled()) return;
        if (bossBars() == 0 || !instance.bossBar.isVisible()) {
            vanilla.run();
            return;
        }
        // Vanilla's boss bar sits centred, 3 pixels below the top; this is the origin subtracted
        // in moved.
        moved(g, instance.bossBar, g.guiWidth() / 2f - BAR_W / 2f, 3f, vanilla);
    }

    /**
     * Draw a vanilla bar so it lands where the designer put it and scales there.
     * The pose is translated to the element's corner and scaled, then shifted back
     * by the bar's own vanilla position {@code (vx, vy)} before vanilla draws it.
     */
    private static void moved(GuiGraphicsExtractor g, HUDElement element, float vx, float vy, Runnable vanilla) {
        float s = element.scale.getFloat();
        g.pose().pushMatrix();
        // Order matters: translate to the corner, scale, then undo the vanilla origin, so the
        // bar's own top-left maps onto the element corner and scales around it.
        g.pose().translate(element.getX(g.guiWidth()), element.getY(g.guiHeight()));
        g.pose().scale(s, s);
        g.pose().translate(-vx, -vy);
        // The finally pops the matrix even if vanilla throws, so later HUD drawing keeps an
        // unshifted pose.
        try {
            vanilla.run();
        } finally {
            g.pose().popMatrix();
        }
    }
}
