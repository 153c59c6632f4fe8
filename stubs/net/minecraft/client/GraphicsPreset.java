// Stand-in for the game's graphics preset option values (stubs/): only what MelneTra uses.
package net.minecraft.client;

/** FANCY is the default, so switching to FAST is a visible change. */
public enum GraphicsPreset {
    FAST,
    FANCY
}
