/*
 * Counts your own hits on living entities and shows the count in a HUD element. Both listeners
 * registered through on() run only while the module is enabled. The attack listener raises the
 * combo and stamps the hit time, and the tick listener resets it on fresh damage, when no world is
 * loaded, or once the timeout passes.
 */
package de.melnetra.modules.combat;

import de.melnetra.core.Events;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.NumberSetting;

import net.minecraft.world.entity.LivingEntity;

public class ComboCounter extends de.melnetra.modules.Module {

    private final NumberSetting timeout = add(new NumberSetting(
            "Reset After", "Seconds without a hit until the combo resets",
            3.0, 1.0, 10.0, 0.5).suffix("s"));

    private int combo;
    private long lastHit;
    private int lastHurtTime;

    public ComboCounter() {
        super("Combo Counter", "Shows your current hit combo (display only)", Category.COMBAT);

        // Display only: counts your own hits on living entities and shows the number.
        hud(new TextHUDElement("combo", "Combo Counter", 0.5, 0.58) {
            @Override
            protected String getLabel() {
                return "Combo";
            }

            @Override
            protected String getValue(boolean preview) {
                // In preview with no combo, a sample "3" is shown so the element is not blank
                // while it is being placed.
                return preview && combo == 0 ? "3" : String.valueOf(combo);
            }

            @Override
            public boolean hasContent() {
                return combo > 0;
            }
        });

        on(Events.AttackEntity.class, e -> {
            // Attacks on the environment are no combo
            if (!(e.target() instanceof LivingEntity)) {
                return;
            }
            combo++;
            lastHit = System.currentTimeMillis();
        });

        on(Events.ClientTick.class, e -> {
            if (!inGame()) {
                // Without a player or level there is no combo to keep, so it is cleared before
                // mc.player is read.
                combo = 0;
                return;
            }
            // Being hit ends the combo: a rising hurt time means fresh damage
            int hurt = mc.player.hurtTime;
            // hurtTime only rises when new damage lands, e.g. 0 then 10 resets the combo, while
            // the countdown 9, 8, 7 does not.
            if (hurt > lastHurtTime) {
                combo = 0;
            }
            lastHurtTime = hurt;

            // The setting is in seconds: 3.0 gives 3000 ms, so a last hit 3001 ms ago ends the
            // combo.
            if (combo > 0 && System.currentTimeMillis() - lastHit > timeout.getDouble() * 1000) {
                combo = 0;
            }
        });
    }

    public int getCombo() {
        return combo;
    }
}
