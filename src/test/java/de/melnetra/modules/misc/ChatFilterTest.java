/*
 * Enables Chat Filter once, then sends chat lines through the Host and checks which reach the main
 * chat, which the filter window draws, and how the window behaves with the chat screen open.
 * host.chat returns true when a line stays in the main chat and false when it is hidden there.
 * Both tests change the settings of the same module, and those changes carry over between them.
 */
package de.melnetra.modules.misc;

import static de.melnetra.Frames.texts;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.hud.HUDElement;
import de.melnetra.settings.Setting;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Chat Filter keeps matching chat lines in its own window and, when asked, out of the chat. */
class ChatFilterTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static ChatFilter filter;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        host.join(0, 64, 0);
        filter = MelneTra.get().modules().get(ChatFilter.class);
        filter.setEnabledSilently(true);
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(String name) {
        // Looks up the setting by display name; the cast takes the caller's type as given.
        return (Setting<T>) filter.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void matchingLinesGoToTheWindowAndOutOfTheChat() {
        // A comma separated list, each keyword matched on its own, so either one filters a line.
        setting("Keywords").set("[Party], bought");
        assertFalse(host.chat("[Party] Steve: ready?"));
        assertTrue(host.chat("Hello"));
        List<String> chat = host.mc.gui.chat.messages.stream().map(Component::getString).toList();
        assertTrue(chat.contains("Hello") && !chat.contains("[Party] Steve: ready?"), chat.toString());
        List<String> frame = texts(host);
        assertTrue(frame.contains("[Party] Steve: ready?") && !frame.contains("Hello"), frame.toString());

        setting("Hide In Main Chat").set(false);
        // With hiding off the line stays in the chat and also goes to the window.
        assertTrue(host.chat("Alex bought a sword"));
        assertTrue(texts(host).contains("Alex bought a sword"));
        setting("Hide In Main Chat").set(true);

        // With the chat open the window shows its header and how many lines it holds (at most 100).
        for (int i = 0; i < 120; i++) host.chat("bought " + i);
        host.mc.gui.setScreen(new ChatScreen(""));
        frame = texts(host);
        assertTrue(frame.contains("Filtered Chat") && frame.contains("100") && frame.contains("bought 119"), frame.toString());

        // The wheel over the window scrolls it by 7 lines.
        HUDElement window = filter.getHudElements().get(0);
        int x = window.getX(host.mc.window.getGuiScaledWidth()) + 10;
        int y = window.getY(host.mc.window.getGuiScaledHeight()) + 10;
        // Outside the window the wheel is not taken and the call returns false.
        assertFalse(ChatFilter.mouseScrolled(1, 1, 1));
        assertTrue(ChatFilter.mouseScrolled(x, y, 1));
        frame = texts(host);
        // Scrolled up by 7, the newest line shown is bought 112, that is 119 - 7, and bought 113
        // is out of view.
        assertTrue(frame.contains("bought 112") && !frame.contains("bought 113"), frame.toString());
        host.mc.gui.setScreen(null);
    }

    @Test
    void eachMatchModeDecidesWhichLinesAreFiltered() {
        setting("Keywords").set("[party]");
        setting("Match").set("Starts with");
        // Starts with ignores case here: [party] matches [Party] hi, but not when the keyword is
        // not at the start.
        assertFalse(host.chat("[Party] hi"));
        assertTrue(host.chat("hi [Party]"));

        setting("Keywords").set("cat");
        setting("Match").set("Whole word");
        // Whole word needs cat on its own: concat cat has it, concatenate does not.
        assertFalse(host.chat("concat cat"));
        assertTrue(host.chat("concatenate"));

        setting("Keywords").set("^\\d+ coins$");
        setting("Match").set("Regex");
        // The regex also ignores case, so 15 Coins matches ^\d+ coins$.
        assertFalse(host.chat("15 Coins"));
        assertTrue(host.chat("coins: 15"));
        setting("Keywords").set("([");
        // An invalid pattern filters nothing, so the line stays in the chat.
        assertTrue(host.chat("([ anything"));

        setting("Keywords").set("Bought");
        setting("Match").set("Contains");
        setting("Case Sensitive").set(true);
        assertTrue(host.chat("he bought it"));
        // With Case Sensitive on, Bought matches only the capitalised form.
        assertFalse(host.chat("he Bought it"));
        // Reset so that lines sent later are matched without regard to case again.
        setting("Case Sensitive").set(false);
    }
}
