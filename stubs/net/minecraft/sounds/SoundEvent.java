// Stand-in for the game's sound event (stubs/): only what MelneTra uses.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
    public final Identifier location;

    public SoundEvent(Identifier location) {
        this.location = location;
    }
}
