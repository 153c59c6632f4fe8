// Stand-in for the game's formatted text (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
