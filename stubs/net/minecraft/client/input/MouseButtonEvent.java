// Stand-in for the game's mouse button event (stubs/): only what MelneTra uses.
package net.minecraft.client.input;

/** A mouse button at a position; buttons are 1 = left, 2 = middle, 3 = right. */
public record MouseButtonEvent(double x, double y, int button) {
}
