package de.melnetra.gui.screens;

import static de.melnetra.Frames.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.gui.ClickGUI;
import de.melnetra.hud.HUDElement;
import de.melnetra.mixin.ChatScreenMixin;
import de.melnetra.modules.misc.ChatFilter;
import de.melnetra.settings.Setting;
import de.melnetra.settings.StringSetting;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mouse buttons are 1 = left (primary) and 3 = right in this code: the advent banner, the advent
 * doors and reward popup answer the left button, the filtered chat the left and right buttons.
 */
class MouseButtonTest {

    private static final int LEFT = 1;
    /**
     * Used only as a button that must be ignored.
     */
    private static final int MIDDLE = 2;
    private static final int RIGHT = 3;

    @TempDir
    static Path runDir;

    private static OnlineClient client;

    /** The stand-in backend on 1 December: door 1 is today's. */
    @BeforeAll
    static void start() throws Exception {
        // No extra server setup.
        client = OnlineClient.start(runDir, OnlineClient.december(1), s -> { });
    }

    private static List<DrawnText> render(Page page) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        // Bounds are set before the page is drawn: 460 × 330 at (20, 20) inside the 640 × 360
        // frame.
        page.setBounds(20, 20, 460, 330);
        // The mouse is kept off the page, so nothing is drawn hovered.
        page.render(g, -1, -1, 0);
        return g.texts;
    }

    private static ClickGUI openMenu() {
        ClickGUI gui = new ClickGUI();
        Minecraft.getInstance().gui.setScreen(gui);
        return gui;
    }

    @Test
    void leftClickOnTheAdventBannerOpensTheCalendar() {
        ClickGUI gui = openMenu();
        WalletPage wallet = gui.showPage(WalletPage.class);
        DrawnText banner = find(render(wallet), "❄ Advent calendar");

        // A right click on the banner is not taken, and the page stays.
        assertFalse(wallet.mouseClicked(banner.x() + 1, banner.y() + 1, RIGHT));
        assertInstanceOf(WalletPage.class, gui.getCurrentPage());
        assertTrue(wallet.mouseClicked(banner.x() + 1, banner.y() + 1, LEFT));
        assertInstanceOf(AdventPage.class, gui.getCurrentPage());
    }

    @Test
    void leftClickOpensTodaysDoorAndDismissesTheRewardPopup() throws InterruptedException {
        ClickGUI gui = openMenu();
        AdventPage page = gui.showPage(AdventPage.class);
        Backend backend = MelneTra.get().backend();
        DrawnText door = find(render(page), "OPEN");

        assertFalse(page.mouseClicked(door.x() + 1, door.y() + 1, RIGHT));
        // 0 while no door is opening; the door's number during the request, and 0 again
        // afterwards.
        assertEquals(0, backend.openingDoor());
        assertTrue(page.mouseClicked(door.x() + 1, door.y() + 1, LEFT));
        assertEquals(1, backend.openingDoor());
        client.tickUntil(() -> backend.openingDoor() == 0);
        assertTrue(backend.advent().get().door(1).isOpened());

        // The popup with the reward is up: a left click anywhere dismisses it, the next click on
        // the same spot (no door there) does nothing.
        double x = page.x + 1, y = page.y + 1;
        // Top-left corner of the page, where no door lies.
        assertFalse(page.mouseClicked(x, y, RIGHT));
        assertTrue(page.mouseClicked(x, y, LEFT));
        // With the popup gone, the same click hits nothing.
        assertFalse(page.mouseClicked(x, y, LEFT));
    }

    @Test
    void filteredChatHandlesLeftAndRightClicks() throws Exception {
        MelneTra client = MelneTra.get();
        Minecraft mc = Minecraft.getInstance();
        ChatFilter filter = client.modules().get(ChatFilter.class);
        filter.setEnabled(true);
        for (Setting<?> setting : filter.getSettings()) {
            // The keyword makes the filter take the message below.
            if (setting.getName().equals("Keywords")) ((StringSetting) setting).set("[Party]");
        }
        // The line carries a click event, so a click on it has something to run.
        ClickEvent clickEvent = new ClickEvent() { };
        Style style = new Style(null, null, null, null, null, clickEvent, null, null);
        // true means the filter took the message.
        assertTrue(ChatFilter.onMessage(Component.literal("[Party] meet at spawn").withStyle(style)));

        // The chat is open, and the filtered chat window shows the line.
        ChatScreen chat = new ChatScreen("");
        mc.gui.setScreen(chat);
        HUDElement window = client.hud().get("chat_filter");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.window.getGuiScaledWidth(), mc.window.getGuiScaledHeight());
        // Drawn once, so the line's drawn position can be clicked.
        window.render(g, g.guiWidth(), g.guiHeight(), false);
        DrawnText line = find(g.texts, "[Party] meet at spawn");

        // ChatScreenMixin runs at the head of ChatScreen.mouseClicked; it is called here as the
        // woven mixin would call it, on a screen of its own.
        ChatScreenMixin screen = new ChatScreenMixin(Component.literal("Chat")) { };
        screen.init(mc, g.guiWidth(), g.guiHeight());
        Method clickFilter = ChatScreenMixin.class.getDeclaredMethod("melnetra$clickFilter",
                MouseButtonEvent.class, boolean.class, CallbackInfoReturnable.class);
        clickFilter.setAccessible(true);
        for (int button : new int[]{LEFT, MIDDLE, RIGHT}) {
            // Created cancellable, so the handler can cancel it and set a return value.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("mouseClicked", true);
            clickFilter.invoke(screen, new MouseButtonEvent(line.x() + 1, line.y() + 1, button), false, cir);
            // Left and right are taken (cancelled, returning true); middle is passed on.
            assertEquals(button != MIDDLE, cir.isCancelled(), "button " + button);
            if (button != MIDDLE) assertEquals(Boolean.TRUE, cir.getReturnValue(), "button " + button);
        }
    }
}
