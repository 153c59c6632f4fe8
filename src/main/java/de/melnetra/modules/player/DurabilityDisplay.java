/*
 * Shows durability bars for damageable held items on the HUD, and warns once per equipment slot
 * when an item's durability drops to the threshold percentage. The tick handler checks the six
 * watched slots and records each warned slot in a set. A slot is warned again only after its item
 * stops being damageable or rises back above the threshold. The HUD element rebuilds its item list
 * on every query, and preview mode adds a diamond sword when nothing qualifies.
 */
package de.melnetra.modules.player;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class DurabilityDisplay extends de.melnetra.modules.Module {

	private static final EquipmentSlot[] WATCHED = {
			EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

	private final BooleanSetting showOffhand = add(new BooleanSetting("Show Offhand", "Also show the offhand item",
			true));
	private final BooleanSetting warn = add(new BooleanSetting("Low Durability Warning",
			"Notify when an item is about to break", true));
	private final NumberSetting threshold = add(new NumberSetting("Warning Threshold",
			"Warn below this durability", 10, 1, 50, 1).suffix("%"));

	private final Set<EquipmentSlot> warned = new HashSet<>();

	public DurabilityDisplay() {
		super("Durability Display", "Durability of held items with low durability warnings", Category.PLAYER);
		on(Events.ClientTick.class, e -> checkWarnings());
		hud(new HUDElement("durability", "Durability", 0.5, 0.82) {
			private List<ItemStack> items(boolean preview) {
				List<ItemStack> list = new ArrayList<>(2);
				if (mc.player != null) {
					if (mc.player.getMainHandItem().isDamageableItem()) list.add(mc.player.getMainHandItem());
					if (showOffhand.isEnabled() && mc.player.getOffhandItem().isDamageableItem())
						list.add(mc.player.getOffhandItem());
				}
				// The sample item gives the preview one row to lay out and draw even with empty
				// hands.
				if (list.isEmpty() && preview) list.add(new ItemStack(Items.DIAMOND_SWORD));
				return list;
			}

			@Override
			public boolean hasContent() {
				return !items(false).isEmpty();
			}

			@Override
			public int getWidth() {
				return 110;
			}

			@Override
			public int getHeight() {
				// Each row takes 20 pixels, minus the 4-pixel gap after the last row, plus 4
				// padding above and below. For example, two items give 2*20-4+8 = 44, and at least
				// one row is always counted.
				return Math.max(1, items(true).size()) * 20 - 4 + 8;
			}

			@Override
			protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
				int y = 4;
				int barX = 24;
				int barW = getWidth() - barX - 4;
				for (ItemStack stack : items(preview)) {
					g.item(stack, 4, y);
					// Clamping max to 1 avoids a division by zero. Example: max 250 with damage
					// 200 gives left 50 and fraction 0.2. The bar then fills 20% of the 82-pixel
					// width (110-24-4), which rounds to 16.
					int max = Math.max(1, stack.getMaxDamage());
					int left = max - stack.getDamageValue();
					float fraction = left / (float) max;
					text(g, left + " / " + max, barX, y, textColor.getColor());
					RenderUtil.roundedRect(g, barX, y + 11, barW, 3, 1, 0x60000000);
					// The filled width is at least 1, so an almost broken item still shows a
					// sliver.
					RenderUtil.roundedRect(g, barX, y + 11, Math.max(1, Math.round(barW * fraction)), 3, 1,
							ColorUtil.healthColor(fraction));
					y += 20;
				}
			}
		});
	}

	private void checkWarnings() {
		if (!inGame() || !warn.isEnabled()) return;
		for (EquipmentSlot slot : WATCHED) {
			ItemStack stack = mc.player.getItemBySlot(slot);
			if (!stack.isDamageableItem()) {
				warned.remove(slot);
				continue;
			}
			// This is the remaining durability in percent. Example: max 250 with damage 230 gives
			// 20*100/250 = 8, which is at or below the default threshold of 10.
			float percent = (stack.getMaxDamage() - stack.getDamageValue()) * 100f / stack.getMaxDamage();
			if (percent <= threshold.getDouble()) {
				// Set.add returns false when the slot is already in the set, so a slot gets one
				// notification per drop below the threshold rather than one per tick.
				if (warned.add(slot)) {
					MelneTra.get().notifications().push("Low durability",
							stack.getHoverName().getString() + " (" + Math.round(percent) + "%)",
							NotificationType.WARNING);
				}
			} else {
				warned.remove(slot);
			}
		}
	}
}
