/*
 * Checks Setting behaviour shared by all kinds of setting: ids made from names, number clamping
 * and snapping, ignoring JSON of the wrong type, and how changes are announced. The global change
 * hook is static and shared by every setting, so each case sets its own hook and removeHook clears
 * it afterwards. Per-setting listeners added with onChange and the global hook are counted
 * separately.
 */
package de.melnetra.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingTest {

    @AfterEach
    void removeHook() {
        // Without this, a hook from one case would keep counting changes in the next.
        Setting.setGlobalChangeHook(null);
    }

    @Test
    void idIsTheLowerCaseNameWithUnderscores() {
        // PerformancePreset addresses DynamicLights settings by these ids.
        assertEquals("dropped_items", new BooleanSetting("Dropped Items", "", true).getId());
        assertEquals("update_rate", new ModeSetting("Update Rate", "", "Balanced", "Smooth", "Balanced").getId());
    }

    @Test
    void numbersAreClampedAndSnappedToTheStep() {
        NumberSetting scale = new NumberSetting("GUI Scale", "", 1.0, 0.6, 1.5, 0.05);
        scale.set(9.0);
        assertEquals(1.5, scale.getDouble());
        // A percent below 0 clamps to the minimum of 0.6.
        scale.setPercent(-0.5);
        assertEquals(0.6, scale.getDouble());
        scale.set(1.03);
        // Snapping counts from the minimum: 1.03 is 0.43 above 0.6, which is 8.6 steps of 0.05;
        // that rounds to 9 steps, giving 1.05.
        assertEquals(1.05, scale.getDouble());
        scale.fromJson(new JsonPrimitive(-4));
        // fromJson clamps as well: -4 becomes the minimum of 0.6.
        assertEquals(0.6, scale.getDouble());
    }

    @Test
    void fromJsonOfAWrongTypeKeepsTheValueSilently() {
        AtomicInteger changes = new AtomicInteger();
        Setting.setGlobalChangeHook(changes::incrementAndGet);
        // Each setting is paired with JSON of a type it cannot read, including JSON null for the
        // keybind.
        Map<Setting<?>, JsonElement> wrong = Map.of(
                new BooleanSetting("B", "", true), new JsonPrimitive("yes"),
                new NumberSetting("N", "", 5, 1, 8, 1), new JsonPrimitive("5"),
                new ModeSetting("M", "", "Left", "Right", "Left"), new JsonPrimitive("Up"),
                new ColorSetting("C", "", 0xFF8B5CF6, false), new JsonPrimitive(true),
                new StringSetting("S", "", "x", 8), new JsonArray(),
                new KeybindSetting("K", "", 229), JsonNull.INSTANCE);
        wrong.forEach((setting, json) -> {
            Object before = setting.get();
            setting.fromJson(json);
            assertEquals(before, setting.get(), setting.getName());
        });
        // A rejected value fires neither a listener nor the global hook.
        assertEquals(0, changes.get());
    }

    @Test
    void resetNotifiesAndASilentResetOnlyOnceTheLoadIsDone() {
        AtomicInteger hook = new AtomicInteger();
        List<Boolean> seen = new ArrayList<>();
        Setting.setGlobalChangeHook(hook::incrementAndGet);
        BooleanSetting blur = new BooleanSetting("GUI Blur", "", true);
        blur.onChange(seen::add);

        blur.set(false);
        // Setting the same value again does not notify, so seen holds only one false.
        blur.set(false);
        blur.reset();
        assertTrue(blur.isEnabled());
        assertEquals(List.of(false, true), seen);
        assertEquals(2, hook.get());

        blur.toggle();
        blur.resetSilently();
        // The load ends on the default, so the silent reset still has nothing to report.
        blur.fromJson(new JsonPrimitive(true)); // a load that ends on the default
        assertTrue(blur.isEnabled());
        assertEquals(List.of(false, true, false), seen);
        Setting.announceSilentResets();
        // The announcement reaches the onChange listener, but the global hook count stays at 3,
        // where the toggle left it.
        assertEquals(List.of(false, true, false, true), seen);
        assertEquals(3, hook.get());
    }
}
