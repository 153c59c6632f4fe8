package de.melnetra.core;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Typed event payloads posted on {@link EventManager}. */
public final class Events {

    private Events() {
    }

    /** Client tick event. */
    public static final class ClientTick {
        /**
         * A shared instance, so posting a tick allocates nothing.
         */
        public static final ClientTick INSTANCE = new ClientTick();

        private ClientTick() {
        }
    }

    /** Raw mouse input. */
    public record MouseInput(int button, int action) {
    }

    /** Raw keyboard input. */
    public record KeyInput(int key, int action) {
    }

    /** The player attacked an entity. */
    public record AttackEntity(Entity target) {
    }

    /** The player breaks a block. */
    public record BlockBreak(BlockPos pos) {
    }

    /** The player joined a world. */
    public record WorldJoin() {
    }

    /** Mouse wheel scroll, consumers may cancel it to take over the scroll. */
    public static final class MouseScroll {
        public final double amount;
        /**
         * Stays true once set; a later listener cannot clear it.
         */
        private boolean cancelled;

        public MouseScroll(double amount) {
            this.amount = amount;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
