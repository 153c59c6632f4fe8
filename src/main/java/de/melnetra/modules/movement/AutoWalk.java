/*
 * Holds the forward key down on each client tick while in game with no screen open. If Stop On
 * Back Key is on and the back key is physically held, the module turns itself off instead.
 */
package de.melnetra.modules.movement;

import de.melnetra.core.Events;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.util.KeyMappingUtil;

public class AutoWalk extends de.melnetra.modules.Module {

	private final BooleanSetting stopOnBack = add(new BooleanSetting("Stop On Back Key",
			"Disable Auto Walk when the back key is pressed", true));

	public AutoWalk() {
		super("Auto Walk", "Walk forward automatically", Category.MOVEMENT);
		on(Events.ClientTick.class, e -> {
			if (!inGame() || mc.gui.screen() != null) return;
			if (stopOnBack.isEnabled() && KeyMappingUtil.isPhysicallyDown(mc.options.keyDown)) {
				setEnabled(false);
				return;
			}
			// The key is set again on every tick rather than once, so it stays down for as long as
			// the module runs.
			mc.options.keyUp.setDown(true);
		});
	}

	@Override
	protected void onDisable() {
		KeyMappingUtil.restorePhysicalState(mc.options.keyUp);
	}
}
