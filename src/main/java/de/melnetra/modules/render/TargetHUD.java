/*
 * Shows a fixed-size panel with the current target's initial, name, health, absorption and
 * distance, plus an eased health bar. Two listeners set the target: an attack on a living entity,
 * and, when enabled, a living entity under the crosshair. Both go through setTarget, which also
 * stamps the time the target was last seen. Each client tick drops the target when out of game, or
 * when it has died, been removed or not been seen within the keep time. Rendering falls back to
 * sample values when there is no target, so the preview still draws.
 */
package de.melnetra.modules.render;

import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.ColorUtil;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Information panel about your current target: name initial, health and distance.
 * It only displays and attacks nobody.
 *
 * <p>The target comes from {@code Events.AttackEntity} (you hit it) or, optionally, whatever the crosshair
 * points at. The panel stays on the last target for a few seconds, so it does not vanish between two hits,
 * and disappears once that time has passed.
 */
public class TargetHUD extends de.melnetra.modules.Module {
    /**
     * Compared against the milliseconds since lastSeen, so 3.0 keeps the panel for 3000ms after
     * the last refresh.
     */
    private final NumberSetting keepTime = add(new NumberSetting("Keep Time", "Seconds the panel stays after losing the target", 3.0, 0.5, 10.0, 0.5).suffix("s"));
    private final BooleanSetting includeLookAt = add(new BooleanSetting("Show Looked At", "Also show the entity under your crosshair", true));

    private static final int WIDTH = 140;
    private static final int HEIGHT = 36;

    private LivingEntity target;
    /**
     * Wall-clock milliseconds of the last setTarget call.
     */
    private long lastSeen;
    /** The shown health bar eases towards the real value, so damage does not jump. */
    private final Animation health = new Animation(1f, 8f);

    public TargetHUD() {
        super("Target HUD", "Information about your current target (display only)", Category.RENDER);

        on(Events.AttackEntity.class, e -> {
            if (e.target() instanceof LivingEntity living) setTarget(living);
        });
        on(Events.ClientTick.class, e -> {
            if (!inGame()) {
                target = null;
                return;
            }
            if (includeLookAt.isEnabled()) {
                Entity looked = mc.crosshairPickEntity;
                // Looking at a living entity refreshes lastSeen every tick, so the keep time only
                // runs once the crosshair leaves it.
                if (looked instanceof LivingEntity living && living.isAlive()) setTarget(living);
            }
            if (target != null && (!target.isAlive() || target.isRemoved()
                    || System.currentTimeMillis() - lastSeen > keepTime.getDouble() * 1000)) {
                target = null;
            }
        });

        hud(new HUDElement("target", "Target HUD", 0.5, 0.65) {
            @Override
            public boolean hasContent() {
                return target != null;
            }

            @Override
            public int getWidth() {
                return WIDTH;
            }

            @Override
            public int getHeight() {
                return HEIGHT;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                String name = "Target";
                // Sample values for the preview: 14 of 20 health at 3.2m.
                float hp = 14f, max = 20f, dist = 3.2f, absorption = 0f;
                if (target != null && mc.player != null) {
                    name = target.getDisplayName().getString();
                    hp = target.getHealth();
                    // Max health is clamped to at least 1, so the division below never divides by
                    // zero.
                    max = Math.max(1f, target.getMaxHealth());
                    absorption = target.getAbsorptionAmount();
                    dist = mc.player.distanceTo(target);
                }
                // Clamped to 0..1, so health above max still fills the bar exactly once.
                float fraction = Math.max(0f, Math.min(1f, hp / max));
                // The bar length follows the animated value, while its colour uses the exact
                // fraction.
                health.setTarget(fraction);

                int accent = Theme.accent();

                // Badge with the target's initial.
                RenderUtil.roundedRect(g, 4, 4, 28, 28, 5, ColorUtil.withAlpha(accent, 70));
                // Initial drawn centred at 1.5x scale.
                String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
                // The letter is scaled 1.5x about the point (18, 13). Its x offset is minus half
                // the unscaled width, which the scale turns into half the drawn width, centring
                // it.
                g.pose().pushMatrix();
                g.pose().translate(18f, 13f);
                g.pose().scale(1.5f, 1.5f);
                text(g, letter, -RenderUtil.width(letter) / 2, 0, accent);
                g.pose().popMatrix();

                int x = 37;
                // Leaves 140 - 37 - 4 = 99px for the name and the bar.
                int barWidth = WIDTH - x - 4;
                text(g, RenderUtil.trim(name, barWidth), x, 5, textColor.getColor());
                String info = String.format(Locale.ROOT, "%.1f ❤", hp)
                        + (absorption > 0 ? String.format(Locale.ROOT, " +%.0f", absorption) : "")
                        + String.format(Locale.ROOT, "  %.1fm", dist);
                text(g, info, x, 15, Theme.TEXT_SECONDARY);

                int barY = HEIGHT - 9;
                RenderUtil.roundedRect(g, x, barY, barWidth, 4, 2, 0x60000000);
                // For example, at an animated value of 0.5 the bar fills round(99 * 0.5) = 50px.
                int filled = Math.round(barWidth * health.get());
                // Skipped at zero width, so only the dark track is drawn.
                if (filled > 0) {
                    RenderUtil.roundedRect(g, x, barY, filled, 4, 2, ColorUtil.healthColor(fraction));
                }
            }
        });
    }

    private void setTarget(LivingEntity entity) {
        // The local player is never taken as the target.
        if (entity == mc.player) return;
        // A new target snaps the bar to its own health instead of easing from the previous
        // target's value. Re-setting the same target keeps the easing going.
        if (target != entity) health.snap(Math.max(0f, Math.min(1f, entity.getHealth() / Math.max(1f, entity.getMaxHealth()))));
        target = entity;
        lastSeen = System.currentTimeMillis();
    }
}
