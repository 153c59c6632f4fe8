/*
 * Holds one on-screen notification: its fixed text, type and lifetime, plus two animations the
 * manager drives. Slide runs from 0 toward 1 on creation and back toward 0 once it is closed.
 * Offset starts at -1 so the manager can spot a card that has not yet been given a stack slot.
 */
package de.melnetra.notification;

import de.melnetra.gui.animations.Animation;

public final class Notification {

    private final String title;
    private final String message;
    private final NotificationType type;
    private final long durationMs;
    /**
     * Creation time in milliseconds, the basis for both remaining() and isExpired().
     */
    private final long created = System.currentTimeMillis();

    /** open/close progress */
    final Animation slide = new Animation(0f, 10f);
    /** vertical position within the stack */
    final Animation offset = new Animation(-1f, 12f);
    private boolean closing;

    public Notification(String title, String message, NotificationType type, long durationMs) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.durationMs = durationMs;
        slide.setTarget(1f);
    }

    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public NotificationType getType() { return type; }

    /** 1 at spawn, 0 when about to expire. */
    public float remaining() {
        long age = System.currentTimeMillis() - created;
        // For example, with a 4000 ms duration and an age of 1000 ms this gives 0.75; it stops at
        // 0 rather than going negative.
        return Math.max(0f, 1f - (float) age / durationMs);
    }

    boolean isExpired() { return System.currentTimeMillis() - created >= durationMs; }

    void close() {
        // The guard keeps a repeated close from restarting the slide-out.
        if (!closing) {
            closing = true;
            slide.setTarget(0f);
        }
    }

    boolean isClosing() { return closing; }
    /**
     * Counts as gone once a closing card's slide has nearly reached 0, so it can be removed before
     * it is fully hidden.
     */
    boolean isGone() { return closing && slide.get() <= 0.02f; }
}
