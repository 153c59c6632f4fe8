/*
 * Plays short UI sounds for module toggles, notifications and hits on living entities, with the
 * sound and volume chosen in settings. The public playToggle and playNotification methods and the
 * attack listener all go through play. play turns the volume setting into a 0–1 factor, skips
 * playback at zero, maps the chosen name to a sound event through resolve and hands a
 * SimpleSoundInstance supplier to SoundUtil.
 */
package de.melnetra.modules.misc;

import de.melnetra.core.Events;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.SoundUtil;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

public class CustomSounds extends de.melnetra.modules.Module {

    /**
     * Shared option list for all three sound mode settings, so every setting offers the same names
     * that resolve understands.
     */
    private static final String[] SOUNDS = {
            "Click", "Pling", "Bell", "Chime", "Hat", "Orb", "Amethyst", "Level Up"};

    private final ModeSetting toggleSound = add(new ModeSetting("Toggle Sound", "Sound when toggling a module",
            "Pling", SOUNDS));
    private final ModeSetting notificationSound = add(new ModeSetting("Notification Sound",
            "Sound for warnings and info notifications", "Chime", SOUNDS));
    private final BooleanSetting hitSound = add(new BooleanSetting("Hit Sound",
            "Play a sound when you hit an entity (only you hear it)", true));
    private final ModeSetting hitSoundType = add(new ModeSetting("Hit Sound Type", "Sound played on hit",
            "Orb", SOUNDS));
    private final NumberSetting volume = add(new NumberSetting("Volume", "Volume of custom sounds",
            60, 0, 100, 5).suffix("%"));

    public CustomSounds() {
        super("Custom Sounds", "Customise client sounds and add hit sounds", Category.MISC);

        // Hit Sound Type is shown only while Hit Sound is enabled.
        hitSoundType.visibleWhen(hitSound::isEnabled);

        on(Events.AttackEntity.class, e -> {
            // Attacks on targets that are not a LivingEntity play nothing, even with Hit Sound on.
            if (hitSound.isEnabled() && e.target() instanceof LivingEntity) {
                play(hitSoundType.get(), 1.0f);
            }
        });
    }

    /**
     * The pitch comes from the caller, unlike notifications and hits, which use fixed pitches.
     */
    public void playToggle(float pitch) {
        play(toggleSound.get(), pitch);
    }

    public void playNotification() {
        play(notificationSound.get(), 1.2f);
    }

    private void play(String name, float pitch) {
        // The 0–100 setting becomes a gain factor, e.g. the default 60 gives 0.6.
        float vol = volume.getFloat() / 100f;
        // At zero volume no sound event is resolved and nothing is handed to SoundUtil.
        if (vol <= 0f) {
            return;
        }
        SoundEvent event = resolve(name);
        SoundUtil.play(() -> SimpleSoundInstance.forUI(event, pitch, vol));
    }

    private static SoundEvent resolve(String name) {
        SoundEvent event;
        switch (name) {
            // The note-block constants are holders and need value(), while the orb, amethyst and
            // level-up constants are used as SoundEvent directly.
            case "Pling" -> event = SoundEvents.NOTE_BLOCK_PLING.value();
            case "Bell" -> event = SoundEvents.NOTE_BLOCK_BELL.value();
            case "Chime" -> event = SoundEvents.NOTE_BLOCK_CHIME.value();
            case "Hat" -> event = SoundEvents.NOTE_BLOCK_HAT.value();
            case "Orb" -> event = SoundEvents.EXPERIENCE_ORB_PICKUP;
            case "Amethyst" -> event = SoundEvents.AMETHYST_BLOCK_CHIME;
            case "Level Up" -> event = SoundEvents.PLAYER_LEVELUP;
            // Any name without its own case, including "Click", falls back to the button click
            // sound.
            default -> event = SoundEvents.UI_BUTTON_CLICK.value();
        }
        return event;
    }
}
