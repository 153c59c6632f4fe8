/*
 * Registers a movable HUD panel that lists the local player's active potion effects, one row per
 * effect with its name, level numeral and remaining time. The anonymous HUD element rebuilds its
 * entry list from the player on every width, height and render call instead of caching it, so its
 * size and drawing follow the current effects. When preview is on and no effect is active, two
 * sample rows fill the panel so it can still be sized and placed. The two settings switch between
 * a tall icon layout and a single-line layout, and let durations blink near expiry.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Own list of your active potion effects.
 */
public class PotionEffectsHUD extends de.melnetra.modules.Module {

    /**
     * Indexed by amplifier. Amplifier 0 maps to the empty string, but it never gets a suffix
     * anyway. Amplifier 2 gives "III". Amplifiers of 10 or more fall past the table and use the
     * plain number amp + 1 instead.
     */
    private static final String[] ROMAN = {"", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final BooleanSetting showIcons = add(new BooleanSetting("Show Icons", "Draw the effect icons", true));
    private final BooleanSetting blinkWhenEnding = add(new BooleanSetting("Blink When Ending", "Blink during the last 10 seconds", true));

    public PotionEffectsHUD() {
        super("Potion Effects HUD", "Lists your active potion effects", Category.RENDER);

        hud(new HUDElement("potions", "Potion Effects", 0.995, 0.25) {

            private List<Entry> entries(boolean preview) {
                List<Entry> list = new ArrayList<>();
                if (mc.player != null) {
                    for (MobEffectInstance effect : mc.player.getActiveEffects()) {
                        String name = effect.getEffect().value().getDisplayName().getString();
                        int amp = effect.getAmplifier();
                        if (amp > 0) name += " " + (amp < ROMAN.length ? ROMAN[amp] : String.valueOf(amp + 1));
                        list.add(new Entry(effect, name, formatDuration(effect)));
                    }
                }
                // Sample rows carry a null instance. renderContent uses that to draw a placeholder
                // square instead of a sprite and to skip the ending check.
                if (list.isEmpty() && preview) {
                    list.add(new Entry(null, "Speed II", "1:30"));
                    list.add(new Entry(null, "Fire Resistance", "7:45"));
                }
                return list;
            }

            private int rowHeight() {
                // Icon rows fit the 18px icon, with the name and duration stacked on two text
                // lines. Text-only rows need a single line.
                return showIcons.isEnabled() ? 20 : 11;
            }

            @Override
            public boolean hasContent() {
                // Unlike getWidth and getHeight, this ignores preview, so the panel is hidden
                // whenever no effect is active.
                return mc.player != null && !mc.player.getActiveEffects().isEmpty();
            }

            @Override
            public int getWidth() {
                int max = 0;
                for (Entry e : entries(true))
                    max = Math.max(max, Math.max(RenderUtil.width(e.name()), RenderUtil.width(e.duration())));
                // Icon mode adds 22px for the icon column. Text mode instead adds 30px of gap
                // between the name and the right-aligned duration. With a widest string of 60px,
                // icon mode gives 60 + 8 + 22 = 90 and text mode gives 60 + 8 + 30 = 98.
                return max + 8 + (showIcons.isEnabled() ? 22 : 0) + (showIcons.isEnabled() ? 0 : 30);
            }

            @Override
            public int getHeight() {
                // At least one row is always reserved. Two icon rows give 2 * 20 + 8 - 2 = 46.
                return Math.max(1, entries(true).size()) * rowHeight() + 8 - 2;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                int y = 4;
                for (Entry e : entries(preview)) {
                    // 200 ticks are the last 10 seconds at 20 ticks per second. Infinite effects
                    // never count as ending.
                    boolean ending = e.instance() != null && !e.instance().isInfiniteDuration()
                            && e.instance().endsWithin(200);
                    // Time is cut into 400ms slots and the duration is hidden in every even slot,
                    // so it toggles about every 0.4s.
                    boolean hidden = blinkWhenEnding.isEnabled() && ending
                            && System.currentTimeMillis() / 400 % 2 == 0;

                    int x = 4;
                    if (showIcons.isEnabled()) {
                        if (e.instance() != null) {
                            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                                    Hud.getMobEffectSprite(e.instance().getEffect()), x, y, 18, 18);
                        } else {
                            RenderUtil.roundedRect(g, x + 1, y + 1, 16, 16, 3, Theme.accent(120));
                        }
                        // Text starts past the 18px icon plus a 4px gap.
                        x += 22;
                        text(g, e.name(), x, y, textColor.getColor());
                        if (!hidden) text(g, e.duration(), x, y + 9, Theme.TEXT_SECONDARY);
                    } else {
                        text(g, e.name(), x, y, textColor.getColor());
                        if (!hidden)
                            text(g, e.duration(), getWidth() - 4 - RenderUtil.width(e.duration()), y, labelColor());
                    }
                    y += rowHeight();
                }
            }
        });
    }

    private static String formatDuration(MobEffectInstance effect) {
        if (effect.isInfiniteDuration()) return "∞";
        // Durations are in ticks. For example, 1800 ticks become 90 seconds, printed as "1:30"
        // with the seconds zero-padded.
        int seconds = effect.getDuration() / 20;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /**
     * instance is null only for preview sample rows.
     */
    private record Entry(MobEffectInstance instance, String name, String duration) {}
}
