/*
 * Implements a hold-to-zoom key that narrows the rendered field of view. A client-tick handler
 * detects the key going down or up, reloads the working factor from the slider on each press, and
 * turns the game's smooth camera on while zooming when the cinematic option is set. While zooming,
 * mouse-wheel events scale that factor and are cancelled. The static modifyFov hook reaches the
 * module through a static reference set by the constructor and divides the FOV by the animated or
 * direct factor. Disabling the module restores the camera flag and resets the animation.
 */
package de.melnetra.modules.render;

import de.melnetra.core.Events;
import de.melnetra.gui.animations.Animation;
import de.melnetra.modules.Category;
import de.melnetra.modules.Module;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.KeybindSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.InputUtil;

/**
 * Hold a key to narrow the field of view by a factor, with optional smooth
 * in/out animation and cinematic (smooth) camera. Implemented by dividing the
 * rendered FOV in {@link #modifyFov(float)}.
 */
public class Zoom extends Module {

    /**
     * Lets the static modifyFov hook reach the module; it is set in the constructor, so the last
     * instance built is the one used.
     */
    private static Zoom instance;

    private final KeybindSetting zoomKey = add(new KeybindSetting("Zoom Key", "Hold this key to zoom", 6));
    private final NumberSetting factor = add(new NumberSetting("Zoom Factor", "How far to zoom in", 4.0, 1.5, 15.0, 0.5).suffix("x"));
    private final BooleanSetting smooth = add(new BooleanSetting("Smooth Zoom", "Animate the zoom", true));
    private final BooleanSetting scrollAdjust = add(new BooleanSetting("Scroll To Adjust", "Use the mouse wheel to change the zoom while zooming", true));
    private final BooleanSetting cinematic = add(new BooleanSetting("Cinematic Camera", "Enable smooth camera while zooming", false));

    private final Animation animation = new Animation(1f, 12f);
    /**
     * Working zoom factor. It is reseeded from the slider on each press, so scroll changes last
     * only until the key is released.
     */
    private double currentFactor = 4.0;
    private boolean zooming;
    /**
     * Smooth-camera value saved on a cinematic press and put back on release or when the module is
     * disabled.
     */
    private boolean previousSmoothCamera;

    public Zoom() {
        super("Zoom", "Hold a key to zoom in", Category.RENDER, true);
        instance = this;

        on(Events.ClientTick.class, e -> {
            boolean held = isZoomKeyHeld();
            // Press edge: the key is held now but was not on the previous tick.
            if (held && !zooming) {
                currentFactor = factor.getDouble();
                if (cinematic.isEnabled()) {
                    previousSmoothCamera = mc.options.smoothCamera;
                    mc.options.smoothCamera = true;
                }
            } else if (!held && zooming && cinematic.isEnabled()) {
                mc.options.smoothCamera = previousSmoothCamera;
            }
            zooming = held;
        });

        on(Events.MouseScroll.class, e -> {
            if (!zooming || !scrollAdjust.isEnabled() || e.amount == 0) return;
            // Each wheel step multiplies or divides by 1.2, so 4.0 becomes 4.8 or about 3.33. The
            // clamp to 1..50 lets scrolling go past the slider's 15x maximum.
            currentFactor = Math.max(1.0, Math.min(50.0, currentFactor * (e.amount > 0 ? 1.2 : 1 / 1.2)));
            e.cancel();
        });
    }

    private boolean isZoomKeyHeld() {
        // The key only counts in game with no screen open, so holding it in chat or a menu does
        // not zoom.
        return inGame() && mc.gui.screen() == null && InputUtil.isKeyDown(zoomKey.getKey());
    }

    @Override
    protected void onDisable() {
        if (zooming && cinematic.isEnabled()) mc.options.smoothCamera = previousSmoothCamera;
        zooming = false;
        animation.snap(1f);
    }

    /**
     * Hook point: divides the field of view by the (animated) zoom factor.
     */
    public static float modifyFov(float fov) {
        Zoom zoom = instance;
        if (zoom == null || !zoom.isEnabled()) return fov;
        boolean held = zoom.isZoomKeyHeld();
        // Until the tick handler has seen the press, zooming is still false, so the slider value
        // is used and the first frame already zooms.
        float target = held ? (float) (zoom.zooming ? zoom.currentFactor : zoom.factor.getDouble()) : 1f;
        zoom.animation.setTarget(target);
        float f = zoom.smooth.isEnabled() ? zoom.animation.get() : target;
        // With smoothing off, the animation is kept on the target, so turning smoothing on later
        // starts from the current value.
        if (!zoom.smooth.isEnabled()) zoom.animation.snap(target);
        // Factors at or within 0.0001 of 1 leave the FOV unchanged. For example, 70 at factor 4
        // renders as 17.5.
        return f <= 1.0001f ? fov : fov / f;
    }
}
