package de.melnetra.gui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.gui.ClickGUI;
import de.melnetra.hud.HUDElement;
import de.melnetra.mixin.ChatScreenMixin;
import de.melnetra.modules.misc.ChatFilter;
import de.melnetra.settings.Setting;
import de.melnetra.settings.StringSetting;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Host;

/**
 * Mouse buttons are 1 = left (primary) and 3 = right in this code: the advent banner, the advent
 * doors and reward popup answer the left button, the filtered chat the left and right buttons.
 */
class MouseButtonTest {

    private static final int LEFT = 1;
    private static final int MIDDLE = 2;
    private static final int RIGHT = 3;

    @TempDir
    static Path runDir;

    private static HttpServer server;
    private static Host host;
    private static volatile boolean doorOpened;

    /** A backend that logs anyone in and runs an advent calendar whose door 1 is today's. */
    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = switch (exchange.getRequestURI().getPath()) {
                case "/v1/auth/challenge" -> "{\"serverId\": \"test\"}";
                case "/v1/auth/verify" -> "{\"token\": \"token\"}";
                case "/v1/me" -> "{\"username\": \"Player\", \"coins\": 100}";
                case "/v1/me/messages/sync" -> "{\"lastId\": 0}";
                case "/v1/me/advent" -> advent(doorOpened);
                case "/v1/me/advent/open" -> {
                    doorOpened = true;
                    yield "{\"calendar\": " + advent(true) + ", \"reward\": {\"coins\": 5}, \"coins\": 105}";
                }
                default -> "{}";
            };
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("melnetra.backend", "http://127.0.0.1:" + server.getAddress().getPort());
        host = Host.start(runDir);
        Backend backend = MelneTra.get().backend();
        tickUntil(() -> backend.isLoggedIn() && backend.profile().get() != null && backend.advent().get() != null);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String advent(boolean firstOpened) {
        StringBuilder doors = new StringBuilder();
        for (int day = 1; day <= 24; day++) {
            if (day > 1) doors.append(", ");
            if (day == 1 && firstOpened) {
                doors.append("{\"day\": 1, \"state\": \"opened\", \"reward\": {\"coins\": 5}}");
            } else {
                doors.append("{\"day\": ").append(day).append(", \"state\": \"")
                        .append(day == 1 ? "today" : "locked").append("\"}");
            }
        }
        return "{\"year\": 2025, \"phase\": \"running\", \"opened\": " + (firstOpened ? 1 : 0)
                + ", \"doors\": [" + doors + "]}";
    }

    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for the backend");
            host.tick();
            Thread.sleep(10);
        }
    }

    private static List<DrawnText> render(Page page) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        page.setBounds(20, 20, 460, 330);
        // The mouse is kept off the page, so nothing is drawn hovered.
        page.render(g, -1, -1, 0);
        return g.texts;
    }

    private static DrawnText find(List<DrawnText> texts, String text) {
        DrawnText found = texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
        assertNotNull(found, "\"" + text + "\" is not drawn");
        return found;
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
        assertEquals(0, backend.openingDoor());
        assertTrue(page.mouseClicked(door.x() + 1, door.y() + 1, LEFT));
        assertEquals(1, backend.openingDoor());
        tickUntil(() -> backend.openingDoor() == 0);
        assertTrue(doorOpened);

        // The popup with the reward is up: a left click anywhere dismisses it, the next click on
        // the same spot (no door there) does nothing.
        double x = page.x + 1, y = page.y + 1;
        assertFalse(page.mouseClicked(x, y, RIGHT));
        assertTrue(page.mouseClicked(x, y, LEFT));
        assertFalse(page.mouseClicked(x, y, LEFT));
    }

    @Test
    void filteredChatHandlesLeftAndRightClicks() throws Exception {
        MelneTra client = MelneTra.get();
        Minecraft mc = Minecraft.getInstance();
        ChatFilter filter = client.modules().get(ChatFilter.class);
        filter.setEnabled(true);
        for (Setting<?> setting : filter.getSettings()) {
            if (setting.getName().equals("Keywords")) ((StringSetting) setting).set("[Party]");
        }
        ClickEvent clickEvent = new ClickEvent() { };
        Style style = new Style(null, null, null, null, null, clickEvent, null, null);
        assertTrue(ChatFilter.onMessage(Component.literal("[Party] meet at spawn").withStyle(style)));

        // The chat is open, and the filtered chat window shows the line.
        ChatScreen chat = new ChatScreen("");
        mc.gui.setScreen(chat);
        HUDElement window = client.hud().get("chat_filter");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.window.getGuiScaledWidth(), mc.window.getGuiScaledHeight());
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
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("mouseClicked", true);
            clickFilter.invoke(screen, new MouseButtonEvent(line.x() + 1, line.y() + 1, button), false, cir);
            assertEquals(button != MIDDLE, cir.isCancelled(), "button " + button);
            if (button != MIDDLE) assertEquals(Boolean.TRUE, cir.getReturnValue(), "button " + button);
        }
    }
}
