// Stand-in for the game's sound instance (stubs/): only what MelneTra uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
