/*
 * Builds one HUD element listing the player's non-empty armor pieces, followed by the held item if
 * Show Main Hand is on. Each piece is drawn as an item icon with a durability or stack-count label
 * beside it. Sizing and drawing both rebuild that list through items() on every call, so the box
 * follows the current equipment and the Layout and Durability settings. In preview an empty list
 * is replaced by four diamond armor pieces, so the element still has a size and something to show.
 */
package de.melnetra.modules.render;

import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Shows the worn armor (and the held item) together with the remaining durability. */
public class ArmorHUD extends de.melnetra.modules.Module {

    /**
     * The order of this array sets the display order, from the helmet down to the boots.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final ModeSetting layout = add(new ModeSetting(
            "Layout", "Arrangement of the items", "Vertical", "Vertical", "Horizontal"));
    private final ModeSetting durability = add(new ModeSetting(
            "Durability", "How durability is displayed", "Value", "Value", "Percent", "None"));
    private final BooleanSetting showMainHand = add(new BooleanSetting(
            "Show Main Hand", "Also show the held item", true));

    public ArmorHUD() {
        super("Armor HUD", "Shows your armor and its durability", Category.RENDER);

        hud(new HUDElement("armor", "Armor Status", 0.995, 0.55) {
            // The capacity of 5 covers four armor slots plus the main hand. The diamond set is
            // added only when no real item was found, so a partly equipped player sees just their
            // real items.
            private List<ItemStack> items(boolean preview) {
                List<ItemStack> list = new ArrayList<>(5);
                if (mc.player != null) {
                    for (EquipmentSlot slot : ARMOR) {
                        ItemStack stack = mc.player.getItemBySlot(slot);
                        if (!stack.isEmpty()) list.add(stack);
                    }
                    if (showMainHand.isEnabled() && !mc.player.getMainHandItem().isEmpty()) {
                        list.add(mc.player.getMainHandItem());
                    }
                }
                if (list.isEmpty() && preview) {
                    list.add(new ItemStack(Items.DIAMOND_HELMET));
                    list.add(new ItemStack(Items.DIAMOND_CHESTPLATE));
                    list.add(new ItemStack(Items.DIAMOND_LEGGINGS));
                    list.add(new ItemStack(Items.DIAMOND_BOOTS));
                }
                return list;
            }

            // Damageable items show remaining durability, for example max 363 with 63 damage gives
            // "300", or in Percent mode round(30000 / 363) = "83%". Other items show their stack
            // count only when above 1, and None always gives an empty label.
            private String label(ItemStack stack) {
                if (durability.is("None")) return "";
                if (!stack.isDamageableItem()) {
                    return stack.getCount() > 1 ? String.valueOf(stack.getCount()) : "";
                }
                int left = stack.getMaxDamage() - stack.getDamageValue();
                if (durability.is("Percent")) {
                    return Math.round(left * 100f / stack.getMaxDamage()) + "%";
                }
                return String.valueOf(left);
            }

            // Every item gets the width of the widest label, so horizontal columns line up: a 16
            // px icon, plus a 3 px gap and the label. If all labels are empty the cell is just 16
            // px.
            private int cellWidth(boolean preview) {
                int max = 0;
                for (ItemStack s : items(preview)) max = Math.max(max, RenderUtil.width(label(s)));
                return 16 + (max > 0 ? max + 3 : 0);
            }

            @Override
            public boolean hasContent() {
                // Checks only real equipment, never the preview diamond set.
                return !items(false).isEmpty();
            }

            @Override
            public int getWidth() {
                // Horizontal: n cells, 4 px between cells, 4 px padding on each side. For example
                // 4 items with 35 px cells give 4*35 + 3*4 + 8 = 160. Counting at least one item
                // keeps the box from collapsing when the list is empty.
                int n = Math.max(1, items(true).size());
                if (layout.is("Horizontal")) return n * cellWidth(true) + (n - 1) * 4 + 8;
                return cellWidth(true) + 8;
            }

            @Override
            public int getHeight() {
                // Vertical rows are 17 px (16 px icon plus 1 px gap), without a trailing gap, plus
                // padding. For example 4 items give 4*17 - 1 + 8 = 75.
                int n = Math.max(1, items(true).size());
                if (layout.is("Horizontal")) return 16 + 8;
                return n * 17 - 1 + 8;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                List<ItemStack> list = items(preview);
                int cell = cellWidth(preview);
                int x = 4, y = 4;
                for (ItemStack stack : list) {
                    g.item(stack, x, y);

                    String label = label(stack);
                    if (!label.isEmpty()) {
                        int color = textColor.getColor();
                        // Durability labels are tinted by the fraction still left, while stack
                        // counts keep the normal text colour.
                        if (stack.isDamageableItem()) {
                            color = ColorUtil.healthColor(1f - (float) stack.getDamageValue() / stack.getMaxDamage());
                        }
                        // The 19 px offset matches the 16 + 3 used in cellWidth, and the 4 px drop
                        // puts the text roughly level with the middle of the icon.
                        text(g, label, x + 19, y + 4, color);
                    }

                    // These steps must stay equal to the spacing used in getWidth and getHeight,
                    // or items would spill outside the box.
                    if (layout.is("Horizontal")) x += cell + 4;
                    else y += 17;
                }
            }
        });
    }
}
