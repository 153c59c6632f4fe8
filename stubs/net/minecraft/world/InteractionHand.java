// Stand-in for the game's interaction hand (stubs/): only what MelneTra uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
