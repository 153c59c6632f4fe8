/*
 * Measures click rate as the number of mouse presses within the last 1000 ms, keeping timestamps
 * per button in two deques. The constructor subscribes to mouse input; each press appends a
 * timestamp, and every count first drops entries older than one second. The left peak is raised
 * both on press and when getLeftCps is read, and it lasts until resetMax.
 */
package de.melnetra.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.lwjgl.glfw.GLFW;

/**
 * Counts left and right mouse button presses within the last second.
 * The highest left CPS seen is kept until reset.
 */
public final class CpsTracker {

    /**
     * Millisecond timestamps, oldest first, so pruning only ever removes from the front.
     */
    private final Deque<Long> left = new ArrayDeque<>();
    private final Deque<Long> right = new ArrayDeque<>();
    private int maxLeft;

    public CpsTracker(EventManager events) {
        events.subscribe(Events.MouseInput.class, e -> {
            // only presses count
            if (e.action() != GLFW.GLFW_PRESS) return;
            long now = System.currentTimeMillis();
            // Only button codes 1 and 3 are counted; all other buttons are ignored.
            if (e.button() == 1) {
                synchronized (left) {
                    left.addLast(now);
                }
                maxLeft = Math.max(maxLeft, count(left));
            } else if (e.button() == 3) {
                synchronized (right) {
                    right.addLast(now);
                }
            }
        });
    }

    public int getLeftCps() {
        int cps = count(left);
        if (cps > maxLeft) maxLeft = cps;
        return cps;
    }

    public int getRightCps() {
        return count(right);
    }

    public int getMaxLeftCps() {
        return maxLeft;
    }

    public void resetMax() {
        maxLeft = 0;
    }

    private static int count(Deque<Long> deque) {
        // Example: now=5000 gives limit=4000, so a press at 3999 is removed and one at 4000 still
        // counts. The deque is locked on the same monitor the handler appends under.
        long limit = System.currentTimeMillis() - 1000L;
        synchronized (deque) {
            while (!deque.isEmpty() && deque.peekFirst() < limit) {
                deque.removeFirst();
            }
            return deque.size();
        }
    }
}
