// Stand-in for the game's resource key (stubs/): only what MelneTra uses.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A key named by an identifier; one instance per identifier, so keys compare by identity as in the game. */
public final class ResourceKey<T> {
    private static final Map<Identifier, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    /**
     * Interned by identifier only, not also by registry.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(identifier, ResourceKey::new);
    }

    public Identifier identifier() {
        return identifier;
    }
}
