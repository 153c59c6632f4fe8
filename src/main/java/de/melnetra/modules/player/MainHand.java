package de.melnetra.modules.player;

import de.melnetra.modules.Category;
import de.melnetra.settings.ModeSetting;

import net.minecraft.world.entity.HumanoidArm;

public class MainHand extends de.melnetra.modules.Module {

	private final ModeSetting hand = add(new ModeSetting("Hand", "Hand you hold items in",
			"Left", "Right", "Left"));

	/**
	 * Set by the constructor; the last constructed module is the one active() reports.
	 */
	private static MainHand instance;

	public MainHand() {
		super("Main Hand", "Switch between right- and left-handed", Category.PLAYER);
		instance = this;
		hand.onChange(value -> {
			// Only resent while enabled; while disabled the chosen hand has no effect to report.
			if (isEnabled()) broadcast();
		});
	}

	/** The hand items are held in. */
	public HumanoidArm arm() {
		return hand.is("Left") ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
	}

	/** The active instance, or {@code null} if the module is disabled. */
	public static MainHand active() {
		return instance != null && instance.isEnabled() ? instance : null;
	}

	@Override
	protected void onEnable() {
		// Resending the options on enable and disable lets the server learn the new main arm at
		// once.
		broadcast();
	}

	@Override
	protected void onDisable() {
		broadcast();
	}

	/** Resends the client options to the server. */
	private static void broadcast() {
		// Skipped when not connected, since there is no server to receive the options.
		if (mc.player != null && mc.getConnection() != null) mc.options.broadcastOptions();
	}
}
