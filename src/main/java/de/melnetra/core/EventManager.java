package de.melnetra.core;

import de.melnetra.MelneTra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Minimal event bus. Events are dispatched by their exact class to the listeners of that class,
 * in the order they subscribed. Listeners are never removed.
 */
public final class EventManager {

    /**
     * Thread-safe so a post on one thread can run while another thread subscribes.
     */
    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    public <E> void subscribe(Class<E> type, Consumer<E> listener) {
        // Copy-on-write lists make post iterate a snapshot. A listener added during a post is
        // first called on the next post.
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Hands the event to every listener of its class, even after one cancelled it, and returns
     * the same instance so the caller can read what the listeners did to it.
     */
    @SuppressWarnings("unchecked")
    public <E> E post(E event) {
        // Lookup is by exact runtime class, so a listener for a supertype or interface never sees
        // a subclass event.
        List<Consumer<?>> list = listeners.get(event.getClass());
        if (list == null) return event;
        for (Consumer<?> listener : list) {
            // A failing listener is only logged, so the others and the caller's work after the
            // post (config saving on tick) still run.
            try {
                ((Consumer<E>) listener).accept(event);
            } catch (RuntimeException e) {
                MelneTra.LOGGER.error("Error in listener for {}", event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }
}
