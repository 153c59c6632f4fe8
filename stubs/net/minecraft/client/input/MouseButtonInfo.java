// Stand-in for the game's mouse button info (stubs/): only what MelneTra uses.
package net.minecraft.client.input;

/** Buttons are 1 = left, 2 = middle, 3 = right. */
public record MouseButtonInfo(int button) {
}
