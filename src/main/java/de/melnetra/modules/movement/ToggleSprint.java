/*
 * Presses the sprint key on each client tick while in game with no screen open, and adds a HUD
 * line labelled Sprint. On disable the key goes through KeyMappingUtil.restorePhysicalState.
 */
package de.melnetra.modules.movement;

import de.melnetra.core.Events;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.util.KeyMappingUtil;

public class ToggleSprint extends de.melnetra.modules.Module {

	public ToggleSprint() {
		super("Toggle Sprint", "Sprint automatically without holding the sprint key", Category.MOVEMENT);
		hud(new TextHUDElement("sprint_status", "Sprint Status", 0.005, 0.97) {
			@Override
			protected String getLabel() {
				return "Sprint";
			}

			@Override
			protected String getValue(boolean preview) {
				// Reads the player's actual sprint state, not the key, so the value is Toggled
				// whenever there is no player or the player is not sprinting right now.
				return mc.player != null && mc.player.isSprinting() ? "Sprinting" : "Toggled";
			}
		});
		on(Events.ClientTick.class, e -> {
			if (!inGame() || mc.gui.screen() != null) return;
			mc.options.keySprint.setDown(true);
		});
	}

	@Override
	protected void onDisable() {
		KeyMappingUtil.restorePhysicalState(mc.options.keySprint);
	}
}
