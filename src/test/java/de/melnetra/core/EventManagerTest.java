/*
 * Checks the event bus dispatch rules, with a fresh EventManager in each test. Post delivers an
 * event only to listeners subscribed for its exact class, in the order they subscribed. It returns
 * the same object that was posted, so the caller can read a cancel flag that any listener set.
 */
package de.melnetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventManagerTest {

    @Test
    void listenersOfTheExactClassRunInSubscriptionOrder() {
        EventManager events = new EventManager();
        List<String> calls = new ArrayList<>();
        events.subscribe(Events.KeyInput.class, e -> calls.add("first " + e.key()));
        // Never called for a KeyInput: listeners for a supertype such as Object do not receive
        // subclasses.
        events.subscribe(Object.class, e -> calls.add("object"));
        events.subscribe(Events.MouseInput.class, e -> calls.add("mouse"));
        events.subscribe(Events.KeyInput.class, e -> calls.add("second " + e.key()));

        events.post(new Events.KeyInput(65, 1));

        assertEquals(List.of("first 65", "second 65"), calls);
    }

    @Test
    void aCancelledScrollStillReachesEveryListenerAndIsReturned() {
        EventManager events = new EventManager();
        List<Boolean> seenCancelled = new ArrayList<>();
        // This first listener cancels; the second still runs and sees the flag already set.
        events.subscribe(Events.MouseScroll.class, Events.MouseScroll::cancel);
        events.subscribe(Events.MouseScroll.class, e -> seenCancelled.add(e.isCancelled()));

        Events.MouseScroll event = new Events.MouseScroll(1.0);
        Events.MouseScroll result = events.post(event);

        assertSame(event, result);
        assertTrue(result.isCancelled());
        assertEquals(List.of(true), seenCancelled);
    }
}
