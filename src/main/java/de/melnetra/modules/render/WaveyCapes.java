package de.melnetra.modules.render;

import de.melnetra.modules.Category;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Makes capes wave and swing instead of hanging limp off the player. This class only holds the settings;
 * the cape rendering reads them through {@link #activeFor(AvatarRenderState)}.
 */
public class WaveyCapes extends de.melnetra.modules.Module {

    private final ModeSetting style = add(new ModeSetting("Style",
            "Wavy: flutters in the wind. Smooth: only swings with your movement", "Wavy", "Wavy", "Smooth"));
    private final NumberSetting wind = add(new NumberSetting("Wind",
            "How strongly the cape flutters", 1.0, 0.0, 2.0, 0.1).suffix("x"));
    private final NumberSetting speed = add(new NumberSetting("Wave Speed",
            "How fast the waves run down the cape", 1.0, 0.2, 3.0, 0.1).suffix("x"));
    private final NumberSetting heaviness = add(new NumberSetting("Heaviness",
            "Heavy capes swing slowly and lag behind more", 1.0, 0.4, 2.5, 0.1).suffix("x"));
    private final ModeSetting players = add(new ModeSetting("Players", "Whose capes wave", "Everyone", "Everyone", "Only me"));

    /** The live instance, so the renderer can read the settings statically. */
    private static WaveyCapes instance;

    public WaveyCapes() {
        super("Wavey Capes", "Capes wave and swing with physics", Category.RENDER);
        instance = this;
    }

    /** The module if it should affect this state's player, otherwise {@code null}. */
    public static WaveyCapes activeFor(AvatarRenderState state) {
        WaveyCapes m = instance;
        if (m == null || !m.isEnabled()) return null;
        // In "Only me" mode the state is matched to the local player by entity id, and nothing
        // waves while no player exists.
        if (m.players.is("Only me") && (mc.player == null || state.id != mc.player.getId())) return null;
        return m;
    }

    public boolean wavy() { return style.is("Wavy"); }
    /**
     * The sliders store numbers; these getters expose them as floats for the renderer. Ranges are
     * limited by the settings, for example a wind of 0 to 2.
     */
    public float wind() { return wind.get().floatValue(); }
    public float speed() { return speed.get().floatValue(); }
    public float heaviness() { return heaviness.get().floatValue(); }
}
