// Stand-in host (stubs/standin): plays the game's part around the mod - start, input, ticks, world, frames.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;
import de.melnetra.modules.misc.ChatFilter;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

/**
 * One running client with the mod loaded, driven call by call. Mixins are not applied, so where a
 * mixin of the mod hooks the game (KeyboardHandlerMixin, MouseHandlerMixin, ChatComponentMixin) the
 * host makes that call itself, at the point the mixin would. One per JVM: the client is a singleton.
 */
public final class Host {
    private static final long WINDOW = 0L;

    public final Minecraft mc;

    private Host(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * Points the game folder at runDir and the config folder at runDir/config, creates the client,
     * runs the client entrypoints named in fabric.mod.json and fires CLIENT_STARTED.
     */
    public static Host start(Path runDir) throws ReflectiveOperationException {
        System.setProperty("minecraft.gameDir", runDir.toString());
        System.setProperty("fabric.configDir", runDir.resolve("config").toString());
        Minecraft mc = Minecraft.getInstance();
        for (String entrypoint : FabricLoader.getInstance().getClientEntrypoints()) {
            ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        return new Host(mc);
    }

    /** One client tick: the open screen, END_CLIENT_TICK, then the tasks queued with execute(). */
    public void tick() {
        if (screen() != null) screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        mc.runTasks();
    }

    /** Presses a key (USB-HID code): to the open screen, or to the mod's key input and the key mappings. */
    public void key(int hid) {
        keyboard(hid, 1);
    }

    public void release(int hid) {
        keyboard(hid, 0);
    }

    private void keyboard(int hid, int action) {
        int shift = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229) ? 1 : 0;
        int control = InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228) ? 2 : 0;
        // KeyboardHandlerMixin posts at the head of keyPress, while no screen is open.
        if (screen() == null) MelneTra.get().events().post(new Events.KeyInput(hid, action));
        mc.keyboardHandler.keyPress(WINDOW, action, new KeyEvent(hid, shift | control));
    }

    /** Presses and releases a mouse button (1 left, 3 right) at x, y in GUI pixels. */
    public void click(double x, double y, int button) {
        moveMouse(x, y);
        mouseButton(button, 1);
        mouseButton(button, 0);
    }

    private void mouseButton(int button, int action) {
        // MouseHandlerMixin posts at the head of onButton, while no screen is open.
        if (screen() == null) MelneTra.get().events().post(new Events.MouseInput(button, action));
        mc.mouseHandler.onButton(WINDOW, new MouseButtonInfo(button), action);
    }

    /** Scrolls the wheel at x, y; with no screen open a listener that cancels the scroll keeps it from the game. */
    public void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        if (screen() == null && MelneTra.get().events().post(new Events.MouseScroll(amount)).isCancelled()) return;
        mc.mouseHandler.onScroll(WINDOW, 0, amount);
    }

    public void moveMouse(double x, double y) {
        mc.mouseHandler.xpos = x;
        mc.mouseHandler.ypos = y;
    }

    /** Types text into the open screen, one character at a time. */
    public void type(String text) {
        text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(WINDOW, new CharacterEvent(c)));
    }

    /** A chat line arrives; false when the mod's chat filter keeps it out of the chat, as ChatComponentMixin does. */
    public boolean chat(String text) {
        Component message = Component.literal(text);
        if (ChatFilter.onMessage(message)) return false;
        mc.gui.chat.addMessage(message, null, null, null);
        return true;
    }

    /** Joins an overworld level as the session's user, standing at x, y, z; fires JOIN. */
    public LocalPlayer join(double x, double y, double z) {
        LocalPlayer player = new LocalPlayer();
        player.uuid = mc.getUser().getProfileId();
        player.name = mc.getUser().getName();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.level.players.add(player);
        mc.player = player;
        mc.connection = new ClientPacketListener();
        mc.connection.playerInfo.put(player.uuid, new PlayerInfo(new GameProfile(player.uuid, player.name)));
        move(x, y, z);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.connection, new PacketSender() { }, mc);
        return player;
    }

    public void leave() {
        mc.player = null;
        mc.level = null;
        mc.connection = null;
    }

    public void move(double x, double y, double z) {
        mc.player.x = x;
        mc.player.y = y;
        mc.player.z = z;
    }

    /** The local player attacks an entity (AttackEntityCallback, client side). */
    public void attack(Entity target) {
        AttackEntityCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target));
    }

    /** The local player has broken the block at x, y, z (ClientPlayerBlockBreakEvents.AFTER); it becomes air. */
    public void breakBlock(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = mc.level.getBlockState(pos);
        mc.level.blockStates.remove(pos);
        ClientPlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(mc.level, mc.player, pos, state);
    }

    /**
     * Draws one frame and returns the text it drew: in a world the HUD elements in registry order,
     * then the open screen on top.
     */
    public List<GuiGraphicsExtractor.DrawnText> render() {
        GuiGraphicsExtractor graphics =
                new GuiGraphicsExtractor(mc.window.getGuiScaledWidth(), mc.window.getGuiScaledHeight());
        if (mc.level != null) {
            for (Map.Entry<Identifier, HudElement> element : HudElementRegistry.elements()) {
                element.getValue().extractRenderState(graphics, mc.deltaTracker);
            }
        }
        Screen screen = screen();
        if (screen != null) {
            int mouseX = (int) mc.mouseHandler.xpos;
            int mouseY = (int) mc.mouseHandler.ypos;
            float partialTick = mc.deltaTracker.partialTick;
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        return graphics.texts;
    }

    public Screen screen() {
        return mc.gui.screen();
    }

    /** Fires CLIENT_STOPPING, as the game does before it exits. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mc.stop();
    }
}
