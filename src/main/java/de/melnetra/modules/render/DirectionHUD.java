/*
 * Shows which way the player faces, either as text (compass name, axis signs and optional yaw) or
 * as a compass strip that scrolls with the yaw. Sizing and drawing both read the wrapped yaw from
 * yaw(), which falls back to 180 (north) when there is no player. The compass is always 130 px
 * wide, while text mode sizes itself to the current text.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.util.ColorUtil;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** Shows into which direction the player looks - text or compass strip. */
public class DirectionHUD extends de.melnetra.modules.Module {

    /**
     * NAMES and AXES are indexed in parallel, entry i standing for yaw i*45 degrees, with 0 being
     * south.
     */
    private static final String[] NAMES = {
            "South", "South West", "West", "North West", "North", "North East", "East", "South East"
    };
    private static final String[] AXES = {
            "+Z", "-X +Z", "-X", "-X -Z", "-Z", "+X -Z", "+X", "+X +Z"
    };

    private final ModeSetting style = add(new ModeSetting(
            "Style", "Text or compass strip", "Compass", "Compass", "Text"));
    private final BooleanSetting showDegrees = add(new BooleanSetting(
            "Show Degrees", "Show the exact yaw angle", true));

    public DirectionHUD() {
        super("Direction HUD", "Shows the direction you are facing", Category.RENDER);

        hud(new HUDElement("direction", "Direction", 0.5, 0.0) {
            private float yaw() {
                return mc.player == null ? 180f : Mth.wrapDegrees(mc.player.getYRot());
            }

            private String text() {
                float yaw = yaw();
                // Minecraft has: 0 = +Z (south), 90 = -X (west).
                int index = Math.floorMod(Math.round(yaw / 45f), 8);
                String s = NAMES[index] + " (" + AXES[index] + ")";
                if (showDegrees.isEnabled()) s += String.format(Locale.ROOT, " %.1f°", yaw);
                return s;
            }

            @Override
            public int getWidth() {
                return style.is("Compass") ? 130 : RenderUtil.width(text()) + 8;
            }

            @Override
            public int getHeight() {
                // The compass needs 30 px with the degree row below the pointer and 21 px without
                // it. Text mode uses one font line plus padding.
                return style.is("Compass") ? (showDegrees.isEnabled() ? 30 : 21) : 8 + RenderUtil.font().lineHeight - 1;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                if (!style.is("Compass")) {
                    text(g, text(), 4, 4, textColor.getColor());
                    return;
                }

                float yaw = yaw();
                final int w = 130;
                final int center = w / 2;
                final float pixelsPerDegree = 1.2f;

                // A mark every 15°; multiples of 45° get a label, the rest a tick.
                int half = (int) ((w / 2 - 6f) / pixelsPerDegree);
                int start = (int) Math.floor((yaw - half) / 15f) * 15;
                for (int deg = start; deg <= yaw + half; deg += 15) {
                    float offset = (deg - yaw) * pixelsPerDegree;
                    int x = Math.round(center + offset);
                    // Opacity drops linearly from 1 at the centre to 0 at 61 px away. Marks below
                    // 0.05 are skipped entirely.
                    float fade = 1f - Math.min(1f, Math.abs(offset) / (w / 2f - 4));
                    if (fade <= 0.05f) continue;

                    // floorMod maps negative angles into 0-359, so -45 becomes 315 and is labelled
                    // SE.
                    int norm = Math.floorMod(deg, 360);
                    String label = switch (norm) {
                        case 0 -> "S";
                        case 45 -> "SW";
                        case 90 -> "W";
                        case 135 -> "NW";
                        case 180 -> "N";
                        case 225 -> "NE";
                        case 270 -> "E";
                        case 315 -> "SE";
                        default -> null;
                    };
                    if (label != null) {
                        // North gets the accent colour, the other cardinal points the text colour,
                        // and the diagonal points the secondary colour.
                        int color = (norm % 90 == 0) ? (norm == 180 ? Theme.accent() : textColor.getColor()) : Theme.TEXT_SECONDARY;
                        text(g, label, x - RenderUtil.width(label) / 2, 4, ColorUtil.fade(color, fade));
                    } else {
                        RenderUtil.rect(g, x, 6, 1, 4, ColorUtil.fade(0xFFFFFFFF, fade * 0.5f));
                    }
                }

                // Pointer in the centre.
                RenderUtil.rect(g, center, 14, 1, 4, Theme.accent());
                if (showDegrees.isEnabled()) {
                    // Shifting by 180 turns the yaw into a bearing: north shows 0, east 90, south
                    // 180 and west 270.
                    String deg = String.format(Locale.ROOT, "%.0f°", ((yaw + 180f) % 360f + 360f) % 360f);
                    text(g, deg, center - RenderUtil.width(deg) / 2 + 1, 19, Theme.TEXT_SECONDARY);
                }
            }
        });
    }
}
