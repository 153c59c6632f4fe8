// Stand-in for the game's chat log (stubs/): only what MelneTra hooks.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    /**
     * Keeps only the contents, with no length limit; the signature, source and tag are ignored.
     */
    public void addMessage(Component contents, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        messages.add(contents);
    }

    public void clearMessages(boolean clearSentMessages) {
        messages.clear();
    }
}
