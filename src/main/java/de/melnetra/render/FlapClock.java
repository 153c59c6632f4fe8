package de.melnetra.render;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-avatar oscillation clock for animated accessories. {@link #advance}
 * integrates a phase at a rate of {@code baseSpeed + moving * moveSpeed},
 * where "moving" is a smoothed copy of a caller-supplied value, so speed
 * changes ease in and out instead of snapping. The first frame for an
 * avatar seeds the phase from its age, so different avatars start at
 * different points of the cycle.
 */
public final class FlapClock {
    /** Per-avatar smoothed animation state, read by the geometry renderers. */
    public static final class State {
        /**
         * NaN marks a record that has not yet seen its first frame.
         */
        private float age = Float.NaN;
        /** The swing phase, integrated since the first frame at the live rate. */
        public float phase;
        /** The smoothed moving value. */
        public float moving;
    }

    // Access-ordered and bounded, so stale entries are trimmed rather than
    // kept forever.
    private static final Map<Long, State> STATES = new LinkedHashMap<>(64, 0.75F, true) {
        // The map is touched with no locking, so it must be used from one thread only.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, State> eldest) {
            // Past 512 keys the least recently used entry is evicted; an avatar coming back after
            // that is re-seeded as new.
            return size() > 512;
        }
    };

    private FlapClock() {
    }

    /**
     * Advances and returns the record for {@code (entityId, channel)}: seeded
     * from {@code ageInTicks} on first sight, then the moving value eases
     * toward {@code rawMoving} and the phase grows by
     * {@code baseSpeed + moving * moveSpeed} per tick. A jump back, or one of
     * more than 20 ticks, only resyncs the clock. Distinct channels keep independent
     * state for the same avatar.
     */
    public static State advance(int entityId, int channel, float ageInTicks, float rawMoving,
                                float baseSpeed, float moveSpeed) {
        // The key is the entity id shifted left by 8 OR-ed with the channel. The channel must stay
        // within 0 to 255, or it collides with other ids.
        State s = STATES.computeIfAbsent((long) entityId << 8 | channel, k -> new State());
        if (Float.isNaN(s.age)) {
            // First frame: adopt the state outright, seeding the phase so
            // each avatar starts at its own point in the cycle.
            s.age = ageInTicks;
            s.moving = rawMoving;
            // Seeding from age makes the starting phase differ for avatars of different ages.
            s.phase = ageInTicks * baseSpeed;
            return s;
        }
        float dt = ageInTicks - s.age;
        if (dt < 0 || dt > 20) {
            dt = 0; // clock went backward (the id was reused) or long pause: just resync the clock
        }
        s.age = ageInTicks;
        // Ease the moving value toward the current pace; the phase rate
        // follows it.
        s.moving += (rawMoving - s.moving) * Math.min(1.0F, dt * 0.20F);
        // Phase is never wrapped, so it grows without bound; only its sine is ever used.
        s.phase += dt * (baseSpeed + s.moving * moveSpeed);
        return s;
    }
}
