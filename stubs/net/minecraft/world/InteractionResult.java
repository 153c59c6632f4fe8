// Stand-in for the game's interaction result (stubs/): only what MelneTra uses.
package net.minecraft.world;

/**
 * An enum here; the game's is a sealed interface.
 */
public enum InteractionResult {
    PASS
}
