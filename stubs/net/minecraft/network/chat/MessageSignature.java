// Stand-in for the game's chat message signature (stubs/): MelneTra only receives it.
package net.minecraft.network.chat;

public final class MessageSignature {
}
