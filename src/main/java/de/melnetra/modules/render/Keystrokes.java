/*
 * Draws a HUD grid of boxes driven by the game's key mappings: the forward key above the left,
 * back and right keys, then an optional attack/use row with click rates from the shared
 * CpsTracker, then an optional jump bar. Each box owns one of seven Animation slots, indexed 0–6
 * in drawing order. A slot eases toward 1 while its key is held and toward 0 when it is released.
 * That progress blends the box fill toward the pressed colour and the text toward white. getHeight
 * mirrors this layout, so the element's bounds follow the Show Mouse and Show Space toggles.
 */
package de.melnetra.modules.render;

import de.melnetra.MelneTra;
import de.melnetra.core.CpsTracker;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.util.ColorUtil;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shows the movement keys (WASD) plus optional mouse buttons and jump key as a movable HUD overlay. */
public class Keystrokes extends de.melnetra.modules.Module {

    private static final int KEY = 22;
    /** The gap between key boxes. */
    private static final int GAP = 2;
    /**
     * Three keys plus two gaps: 22 * 3 + 2 * 2 = 70 pixels.
     */
    private static final int WIDTH = KEY * 3 + GAP * 2;

    private final BooleanSetting showMouse = add(new BooleanSetting("Show Mouse", "Show left and right mouse buttons", true));
    private final BooleanSetting showSpace = add(new BooleanSetting("Show Space", "Show the jump key", true));
    private final BooleanSetting showCps = add(new BooleanSetting("Show CPS", "Show clicks per second on the mouse buttons", true));
    private final ColorSetting pressedColor = add(new ColorSetting("Pressed Color", "Colour of pressed keys (alpha = intensity)", 0xC08B5CF6, true));
    private final BooleanSetting useAccent = add(new BooleanSetting("Use Accent", "Use the client accent colour for pressed keys", true));

    /**
     * One slot per drawn box; key() treats index 4 and 5 as the mouse buttons and 6 as the jump
     * bar.
     */
    private final Animation[] anims = new Animation[7];

    public Keystrokes() {
        super("Keystrokes", "Shows your movement keys and mouse buttons", Category.RENDER);
        for (int i = 0; i < anims.length; i++) anims[i] = new Animation(0, 18);
        hud(new HUDElement("keystrokes", "Keystrokes", 0.005, 0.72) {
            // Each key draws its own box.
            @Override protected boolean drawsOwnBackground() { return true; }
            @Override public int getWidth() { return WIDTH; }
            // Two key rows and their gap give 46, the mouse row adds 24, and the jump bar adds 14
            // (12 high plus the gap): 84 with everything shown.
            @Override public int getHeight() { return KEY * 2 + GAP + (showMouse.isEnabled() ? KEY + GAP : 0) + (showSpace.isEnabled() ? 14 : 0); }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                Options o = mc.options;
                key(g, 0, o.keyUp, KEY + GAP, 0, KEY, KEY, null);
                key(g, 1, o.keyLeft, 0, KEY + GAP, KEY, KEY, null);
                key(g, 2, o.keyDown, KEY + GAP, KEY + GAP, KEY, KEY, null);
                key(g, 3, o.keyRight, (KEY + GAP) * 2, KEY + GAP, KEY, KEY, null);

                // Rows below the movement keys start after two key heights and two gaps, 48 pixels
                // down.
                int y = KEY * 2 + GAP * 2;
                if (showMouse.isEnabled()) {
                    // (70 - 2) / 2 = 34 for the left button; the right one gets what is left after
                    // the gap, 70 - 34 - 2 = 34, so any odd pixel goes to the right box.
                    int half = (WIDTH - GAP) / 2;
                    CpsTracker cps = MelneTra.get().cps();
                    key(g, 4, o.keyAttack, 0, y, half, KEY, showCps.isEnabled() ? cps.getLeftCps() + " CPS" : null);
                    key(g, 5, o.keyUse, half + GAP, y, WIDTH - half - GAP, KEY,
                            showCps.isEnabled() ? cps.getRightCps() + " CPS" : null);
                    y += KEY + GAP;
                }
                if (showSpace.isEnabled()) key(g, 6, o.keyJump, 0, y, WIDTH, 12, "━━━");
            }

            private void key(GuiGraphicsExtractor g, int index, KeyMapping mapping, int x, int y, int w, int h, String sub) {
                Animation anim = anims[index];
                anim.setTarget(mapping.isDown() ? 1 : 0);
                float p = anim.get();
                // With Use Accent, only the alpha of Pressed Color is passed to Theme.accent;
                // otherwise the full colour is used as is.
                int pressed = useAccent.isEnabled() ? Theme.accent(ColorUtil.alpha(pressedColor.getColor())) : pressedColor.getColor();
                int fill = ColorUtil.lerp(backgroundColor.getColor(), pressed, p);
                styledBox(g, x, y, w, h, fill);
                int textCol = ColorUtil.lerp(textColor.getColor(), 0xFFFFFFFF, p);
                // The jump box shows a centred one-pixel line a third of the box width instead of
                // a key name.
                if (index == 6) {
                    int barW = w / 3;
                    RenderUtil.rect(g, x + (w - barW) / 2, y + h / 2, barW, 1, textCol);
                    return;
                }
                String name = index == 4 ? "LMB" : index == 5 ? "RMB" : keyName(mapping);
                if (sub != null) {
                    // Stack the key name and a 0.6x-scaled click count so both
                    // fit inside the key box.
                    g.pose().pushMatrix();
                    // Translating to the box centre lets both lines centre on x = 0. Because the
                    // scale comes after the translate, the count's y of 17 lands 17 * 0.6 = 10.2
                    // pixels below the name.
                    g.pose().translate(x + w / 2F, y + 3);
                    text(g, name, -RenderUtil.width(name) / 2, 0, textCol);
                    g.pose().scale(0.6F, 0.6F);
                    text(g, sub, -RenderUtil.width(sub) / 2, 17, ColorUtil.withAlpha(textCol, 200));
                    g.pose().popMatrix();
                } else {
                    text(g, name, x + (w - RenderUtil.width(name)) / 2 + 1, y + (h - 8) / 2, textCol);
                }
            }
        });
    }

    private static String keyName(KeyMapping mapping) {
        try {
            String name = KeyMappingHelper.getBoundKeyOf(mapping).getDisplayName().getString();
            // Display names are cut to their first three characters so they fit inside a 22-pixel
            // box.
            return name.length() > 3 ? name.substring(0, 3) : name;
        } catch (Exception e) {
            // Any failure while resolving the bound key shows "?" rather than breaking the HUD
            // render.
            return "?";
        }
    }

}
