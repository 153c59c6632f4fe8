package de.melnetra.render;

/**
 * Accessor interfaces for Item Physics values carried on item entities and
 * their render states.
 */
public final class ItemPhysicsData {
    private ItemPhysicsData() {
    }

    /** Physics values stored on an item entity. */
    public interface Entity {
        /**
         * Mixin-style prefixed names keep these members from clashing with the host class's
         * members.
         */
        float melnetra$tumble();

        void melnetra$setTumble(float tumble);

        float melnetra$settle();

        void melnetra$setSettle(float settle);

        long melnetra$lastNanos();

        void melnetra$setLastNanos(long nanos);
    }

    /** Physics pose values carried on an item render state. */
    public interface State {
        /**
         * The pose values are set together in one call, so the flag and the angles stay
         * consistent.
         */
        void melnetra$setPhysics(boolean physics, float lift, float yaw, float pitch);

        boolean melnetra$physics();

        float melnetra$lift();

        float melnetra$yaw();

        float melnetra$pitch();
    }
}
