/*
 * Drives modules with ticks, attacks, hurt events and key presses through one Host joined at 0,
 * 64, 0 for the whole class, then reads their state or drawn text. Each test switches its modules
 * on silently and off again at its end, because the Host and module registry are shared. The mob
 * helper places living entities along x so that their distance from the player is known.
 */
package de.melnetra.modules;

import static de.melnetra.Frames.texts;
import static de.melnetra.modules.HudModulesTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.modules.combat.ComboCounter;
import de.melnetra.modules.movement.AutoWalk;
import de.melnetra.modules.movement.ToggleSneak;
import de.melnetra.modules.movement.ToggleSprint;
import de.melnetra.modules.player.DurabilityDisplay;
import de.melnetra.modules.player.MainHand;
import de.melnetra.modules.render.Fullbright;
import de.melnetra.modules.render.TargetHUD;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Modules driven by ticks, attacks and keys: combo, target, movement keys, durability warning, option overrides. */
class TickModulesTest {

    @TempDir
    static Path runDir;

    private static Host host;
    /**
     * The client options, whose key states and broadcast count the movement and override tests
     * read.
     */
    private static Options options;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
        // A tick after the join lets the join handling run before any test starts.
        host.tick();
        options = host.mc.options;
    }

    private static <M extends Module> M module(Class<M> type) {
        return MelneTra.get().modules().get(type);
    }

    private static LivingEntity mob(String name, float health, double distance) {
        LivingEntity mob = new LivingEntity();
        mob.name = name;
        mob.health = health;
        // Placed at x = distance and y 64 beside the player at 0, 64, 0, so distance 3 is drawn as
        // 3.0m.
        mob.x = distance;
        mob.y = 64;
        host.mc.level.entities.add(mob);
        return mob;
    }

    @Test
    void comboCountsHitsOnLivingEntitiesAndResetsWhenHurt() {
        module(ComboCounter.class).setEnabledSilently(true);
        LivingEntity mob = mob("Zombie", 20, 2);
        host.attack(mob);
        host.attack(mob);
        // A plain Entity is not living and adds nothing, so the combo is 2.
        host.attack(new Entity());
        host.tick();
        assertEquals(2, module(ComboCounter.class).getCombo());
        assertTrue(texts(host).contains("Combo "));

        // Taking damage sets the combo back to 0 on the next tick and removes the Combo label.
        host.hurt(3);
        host.tick();
        assertEquals(0, module(ComboCounter.class).getCombo());
        assertFalse(texts(host).contains("Combo "));

        // The hurt time falling back to zero is no new hit.
        host.attack(mob);
        host.tick();
        // The second tick gives the hurt state one more step; the count must stay at the single
        // new hit.
        host.tick();
        assertEquals(1, module(ComboCounter.class).getCombo());
        module(ComboCounter.class).setEnabledSilently(false);
    }

    @Test
    void targetHudShowsTheHitOrLookedAtEntityUntilItDies() {
        module(TargetHUD.class).setEnabledSilently(true);
        LivingEntity zombie = mob("zombie", 12, 3);
        host.attack(zombie);
        List<String> frame = texts(host);
        // The entity hit last becomes the target: the initial drawn is the name's first letter in
        // upper case, then health, heart and distance, 12.0 and 3.0m.
        assertTrue(frame.containsAll(List.of("Z", "zombie", "12.0 ❤  3.0m")), frame.toString());

        LivingEntity skeleton = mob("Skeleton", 20, 4);
        skeleton.absorption = 4;
        // On the next tick the looked-at entity replaces the hit one, and absorption 4 appears as
        // +4 after the heart.
        host.mc.crosshairPickEntity = skeleton;
        host.tick();
        assertTrue(texts(host).contains("20.0 ❤ +4  4.0m"));

        host.mc.crosshairPickEntity = null;
        // With no crosshair entity and health 0 the target is dropped on the tick, so its name is
        // no longer drawn.
        skeleton.health = 0;
        host.tick();
        assertFalse(texts(host).contains("Skeleton"));
        module(TargetHUD.class).setEnabledSilently(false);
    }

    @Test
    void toggleSprintAndSneakHoldTheirKeysAndHandThemBack() {
        module(ToggleSprint.class).setEnabledSilently(true);
        module(ToggleSneak.class).setEnabledSilently(true);
        host.tick();
        // Both modules hold their keys down through the options once a tick has run.
        assertTrue(options.keySprint.isDown() && options.keyShift.isDown());
        assertTrue(texts(host).contains("Toggled"));
        host.mc.player.sprinting = true;
        // The status text follows the player's sprinting flag at render time, without a tick.
        assertTrue(texts(host).contains("Sprinting"));

        host.key(225); // the sneak key is physically held when the module goes off
        module(ToggleSprint.class).setEnabledSilently(false);
        module(ToggleSneak.class).setEnabledSilently(false);
        // Disabling releases sprint but leaves sneak down, because key 225 is physically held at
        // that moment.
        assertFalse(options.keySprint.isDown());
        assertTrue(options.keyShift.isDown());
        host.release(225);
    }

    @Test
    void autoWalkHoldsForwardUntilTheBackKey() {
        AutoWalk module = module(AutoWalk.class);
        module.setEnabledSilently(true);
        host.tick();
        assertTrue(options.keyUp.isDown());

        // Pressing the back key, 22, makes the module turn itself off on the next tick and release
        // forward.
        host.key(22);
        host.tick();
        assertFalse(module.isEnabled());
        assertFalse(options.keyUp.isDown());
        host.release(22);
    }

    @Test
    void durabilityWarnsOncePerSlotUntilRepaired() {
        DurabilityDisplay module = module(DurabilityDisplay.class);
        module.setEnabledSilently(true);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // A diamond sword has 1561 durability, so 1500 damage leaves 61, drawn as 61 / 1561.
        sword.damage = 1500;
        host.equip(EquipmentSlot.MAINHAND, sword);
        host.tick();
        // Two ticks with the item still low give one warning, not two.
        host.tick();
        List<String> frame = texts(host);
        assertTrue(frame.contains("61 / 1561"), frame.toString());
        assertEquals(1, frame.stream().filter("Low durability"::equals).count());

        // Repaired to full, then low again at 1540 damage with 21 left, the slot warns a second
        // time, so two warnings are on screen.
        sword.damage = 0;
        host.tick();
        sword.damage = 1540;
        host.tick();
        assertEquals(2, texts(host).stream().filter("Low durability"::equals).count());
        module.setEnabledSilently(false);
    }

    @Test
    void fullbrightAndMainHandGiveTheOptionOverrides() {
        Fullbright fullbright = module(Fullbright.class);
        set(fullbright, "Brightness", 8.0);
        fullbright.setEnabledSilently(true);
        // While enabled the override reports the configured 8.0 as gamma; once disabled, active()
        // returns null.
        assertEquals(8.0, Fullbright.active().getGamma());
        fullbright.setEnabledSilently(false);
        assertNull(Fullbright.active());

        MainHand mainHand = module(MainHand.class);
        // Counts option broadcasts before the changes, so the sends caused by the hand override
        // can be checked.
        int sent = options.broadcasts;
        mainHand.setEnabledSilently(true);
        // Left is the hand the module applies before its setting is changed.
        assertEquals(HumanoidArm.LEFT, MainHand.active().arm());
        set(mainHand, "Hand", "Right");
        assertEquals(HumanoidArm.RIGHT, MainHand.active().arm());
        mainHand.setEnabledSilently(false);
        assertNull(MainHand.active());
        set(mainHand, "Hand", "Left");
        // Sent on enable, on the change while enabled and on disable; not for the change while off.
        assertEquals(sent + 3, options.broadcasts);
    }
}
