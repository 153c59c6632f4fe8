/*
 * Presses the sneak key on every client tick while in game with no screen open, and on disable
 * passes that key to KeyMappingUtil.restorePhysicalState.
 */
package de.melnetra.modules.movement;

import de.melnetra.core.Events;
import de.melnetra.modules.Category;
import de.melnetra.util.KeyMappingUtil;

public class ToggleSneak extends de.melnetra.modules.Module {

	public ToggleSneak() {
		super("Toggle Sneak", "Stay sneaking without holding the sneak key", Category.MOVEMENT);
		on(Events.ClientTick.class, e -> {
			if (!inGame() || mc.gui.screen() != null) return;
			mc.options.keyShift.setDown(true);
		});
	}

	@Override
	protected void onDisable() {
		KeyMappingUtil.restorePhysicalState(mc.options.keyShift);
	}
}
