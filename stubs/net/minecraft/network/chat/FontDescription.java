// Stand-in for the game's font reference (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font loaded from the resource assets/<ns>/font/<path>.json. */
    record Resource(Identifier id) implements FontDescription {
    }
}
