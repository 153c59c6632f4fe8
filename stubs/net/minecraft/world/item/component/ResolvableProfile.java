// Stand-in for the game's resolvable profile (stubs/): only what MelneTra uses.
package net.minecraft.world.item.component;

import java.util.UUID;

/** A player profile known only by its id until resolved. */
public final class ResolvableProfile {
    public final UUID id;

    private ResolvableProfile(UUID id) {
        this.id = id;
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(id);
    }
}
