package de.melnetra.util;

import de.melnetra.MelneTra;
import de.melnetra.modules.misc.CustomSounds;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Central UI sound helper - respects the Sound Effects and Toggle Sounds settings.
 * {@link CustomSounds} replaces the module-toggle sound when active.
 */
public final class SoundUtil {

    private SoundUtil() {
    }

    /** Soft UI click for MelneTra menus. */
    public static void click() {
        // Click sounds follow Sound Effects; toggle sounds below follow Toggle Sounds
        // independently.
        if (!MelneTra.get().settings().soundEffects.isEnabled()) return;
        play(() -> SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.35f));
    }

    /** Module toggle sound - higher pitch when switched on. */
    public static void toggle(boolean on) {
        if (!MelneTra.get().settings().toggleSounds.isEnabled()) return;
        CustomSounds custom = MelneTra.get().modules().get(CustomSounds.class);
        // Switching on plays higher (1.4) than switching off (0.9), for the custom sound as well.
        float pitch = on ? 1.4f : 0.9f;
        if (custom != null && custom.isEnabled()) {
            custom.playToggle(pitch);
        } else {
            play(() -> SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.3f));
        }
    }

    /** Notification sound, only played while {@link CustomSounds} is enabled. */
    public static void notification() {
        CustomSounds custom = MelneTra.get().modules().get(CustomSounds.class);
        // Without CustomSounds enabled, notifications stay silent.
        if (custom != null && custom.isEnabled()) custom.playNotification();
    }

    /** Plays a UI sound, swallowing errors from the sound engine. */
    public static void play(Supplier<SimpleSoundInstance> soundSupplier) {
        Minecraft mc = Minecraft.getInstance();
        // Guards against calls before the client or its sound manager exists.
        if (mc == null || mc.getSoundManager() == null) return;
        try {
            // The supplier is only invoked here, so a failure building the sound is swallowed too.
            mc.getSoundManager().play(soundSupplier.get());
        } catch (Exception ignored) {
            // Sound could not be played - silently skip it.
        }
    }
}
