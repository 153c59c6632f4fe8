// Stand-in for the game's chat screen (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input line. */
public class ChatScreen extends Screen {
    public String input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.input = initial;
    }

    /** Replaces the input when override is set, else appends to it. */
    public void insertText(String text, boolean override) {
        input = override ? text : input + text;
    }
}
