/*
 * Counts chosen items across the player's inventory every client tick and shows each as an icon
 * with its total on the HUD. update builds a fresh list, starting with the held item if enabled,
 * then arrows, totems, golden apples and ender pearls. It publishes the list as an immutable copy
 * in a volatile field that the HUD element reads. When not in game the list is emptied, so
 * hasContent reports false.
 */
package de.melnetra.modules.player;

import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemCounter extends de.melnetra.modules.Module {

	private record Entry(ItemStack icon, int count) {}

	private final BooleanSetting heldItem = add(new BooleanSetting("Held Item", "Total amount of the held item", true));
	private final BooleanSetting arrows = add(new BooleanSetting("Arrows", "Count arrows", true));
	private final BooleanSetting totems = add(new BooleanSetting("Totems", "Count totems of undying", true));
	private final BooleanSetting gapples = add(new BooleanSetting("Golden Apples", "Count golden apples", true));
	private final BooleanSetting pearls = add(new BooleanSetting("Ender Pearls", "Count ender pearls", true));
	private final BooleanSetting hideEmpty = add(new BooleanSetting("Hide Empty", "Hide items you do not have", true));

	/**
	 * This field is only ever replaced with an immutable list, never changed in place. A reader
	 * that takes one reference therefore sees a consistent snapshot, and volatile makes the newest
	 * list visible across threads.
	 */
	private volatile List<Entry> entries = List.of();

	public ItemCounter() {
		super("Item Counter", "Counts important items in your inventory", Category.PLAYER);
		on(Events.ClientTick.class, e -> update());
		hud(new HUDElement("item_counter", "Item Counter", 0.995, 0.85) {
			private List<Entry> list(boolean preview) {
				List<Entry> list = entries;
				if (list.isEmpty() && preview) {
					return List.of(new Entry(new ItemStack(Items.ARROW), 64),
							new Entry(new ItemStack(Items.TOTEM_OF_UNDYING), 2));
				}
				return list;
			}

			@Override
			public boolean hasContent() {
				return !entries.isEmpty();
			}

			@Override
			public int getWidth() {
				int max = 0;
				// The width fits the widest count text: 20 for the icon column plus that width
				// plus 8 padding.
				for (Entry e : list(true)) max = Math.max(max, RenderUtil.width(String.valueOf(e.count())));
				return 20 + max + 8;
			}

			@Override
			public int getHeight() {
				// Each row takes 17 pixels, minus the trailing 1-pixel gap, plus 8 padding. For
				// example, two rows give 2*17-1+8 = 41.
				return Math.max(1, list(true).size()) * 17 - 1 + 8;
			}

			@Override
			protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
				int y = 4;
				for (Entry e : list(preview)) {
					g.item(e.icon(), 4, y);
					text(g, String.valueOf(e.count()), 24, y + 4, textColor.getColor());
					y += 17;
				}
			}
		});
	}

	private void update() {
		if (!inGame()) {
			entries = List.of();
			return;
		}
		Inventory inv = mc.player.getInventory();
		List<Entry> list = new ArrayList<>(5);
		ItemStack held = mc.player.getMainHandItem();
		if (heldItem.isEnabled() && !held.isEmpty())
			list.add(new Entry(held.copyWithCount(1), count(inv, held.getItem())));
		add(list, inv, arrows, Items.ARROW, held);
		add(list, inv, totems, Items.TOTEM_OF_UNDYING, held);
		add(list, inv, gapples, Items.GOLDEN_APPLE, held);
		add(list, inv, pearls, Items.ENDER_PEARL, held);
		entries = List.copyOf(list);
	}

	private void add(List<Entry> list, Inventory inv, BooleanSetting setting, Item item, ItemStack held) {
		if (!setting.isEnabled()) return;
		// Skip if that item is already shown by the "held item" entry.
		if (heldItem.isEnabled() && !held.isEmpty() && held.getItem() == item) return;
		int count = count(inv, item);
		// Zero counts stay in the list only when Hide Empty is off.
		if (count == 0 && hideEmpty.isEnabled()) return;
		list.add(new Entry(new ItemStack(item), count));
	}

	private static int count(Inventory inv, Item item) {
		int total = 0;
		// Walks every slot reported by getContainerSize and sums the sizes of stacks whose Item is
		// the same object. Differences between stacks of one Item, such as custom names, do not
		// split the total.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (!stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
		}
		return total;
	}
}
