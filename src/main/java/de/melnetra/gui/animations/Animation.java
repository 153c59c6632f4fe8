package de.melnetra.gui.animations;

import de.melnetra.MelneTra;

/**
 * A frame-rate independent exponential ease that chases a target value. The
 * approach gets faster the further the value is from its target and slows as it
 * arrives.
 */
public final class Animation {

    private float value;
    private float target;
    private long lastUpdate = System.nanoTime();
    private final float baseSpeed;

    public Animation(float initial) {
        this(initial, 14f);
    }

    public Animation(float initial, float baseSpeed) {
        this.value = initial;
        this.target = initial;
        this.baseSpeed = baseSpeed;
    }

    public void setTarget(float target) {
        this.target = target;
    }

    public float getTarget() {
        return target;
    }

    public void snap(float v) {
        this.value = v;
        this.target = v;
        // Resets the clock so the next get does not see the time since the last update as one
        // frame.
        this.lastUpdate = System.nanoTime();
    }

    /** Advances the animation, or jumps to the target when animations are turned off. */
    public float get() {
        long now = System.nanoTime();
        // Clamp the step so a stalled frame can't catapult the value
        float dt = Math.min(0.1f, (now - lastUpdate) / 1_000_000_000f);
        lastUpdate = now;

        double speed = speedMultiplier();
        if (speed <= 0.001) {
            value = target;   // animations off: jump straight to where we're going
        } else {
            // Blend factor 1 - e^(-dt*baseSpeed*speed) keeps the ease frame-rate independent; at
            // 14 speed and dt 0.05 about half the remaining gap closes.
            value += (target - value) * (1f - (float) Math.exp(-dt * baseSpeed * speed));
            // Snaps when within 0.0015 so the exponential tail ends and isDone can become true.
            if (Math.abs(target - value) < 0.0015f) value = target;
        }
        return value;
    }

    /** True once the animation has settled on its target. */
    public boolean isDone() {
        // Exact equality holds only because get snaps the value onto the target.
        return value == target;
    }

    private static double speedMultiplier() {
        MelneTra client = MelneTra.getOrNull();
        // Without a client instance the multiplier is 1, so animations still run.
        return client == null ? 1.0 : client.settings().animationSpeed.getDouble();
    }

    /** A steady ease-out curve for animations with a fixed duration. */
    public static float easeOutCubic(float t) {
        // Input is clamped to 0..1, so callers may pass raw elapsed ratios.
        t = Math.max(0f, Math.min(1f, t));
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }
}
