// Stand-in for the game's chat click event (stubs/): MelneTra only passes it on.
package net.minecraft.network.chat;

public interface ClickEvent {
}
