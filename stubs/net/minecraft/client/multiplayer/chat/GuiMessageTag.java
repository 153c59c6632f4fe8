// Stand-in for the game's chat message tag (stubs/): MelneTra uses it as a type only.
package net.minecraft.client.multiplayer.chat;

public class GuiMessageTag {
}
