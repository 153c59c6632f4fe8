// Stand-in host (stubs/standin): plays the game's part around the mod - start, input, ticks, world, frames.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.melnetra.MelneTra;
import de.melnetra.backend.Badge;
import de.melnetra.core.Events;
import de.melnetra.gui.vanilla.EyTitleScreen;
import de.melnetra.modules.misc.ChatFilter;
import de.melnetra.modules.misc.Spotify;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One running client with the mod loaded, driven call by call. Mixins are not applied, so where a
 * mixin of the mod hooks the game (KeyboardHandlerMixin, MouseHandlerMixin, ChatComponentMixin) the
 * host makes that call itself, at the point the mixin would. One per JVM: the client is a singleton.
 */
public final class Host {
    private static final long WINDOW = 0L;

    public final Minecraft mc;

    /** What the last frame drew on players (see {@link #render()}), in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    /**
     * One submission of a frame: the player it belongs to, who submitted it (a render layer's class
     * name, "COLLECT_SUBMITS" for the level event's listeners, or "name tag"), whether it was in an
     * entity preview of the open screen, and what: a SubmitNodeCollector record (CustomGeometry,
     * ModelSubmit, ModelPartSubmit), or for "name tag" the Component shown.
     */
    public record Drawn(String player, String by, boolean gui, Object what) {
    }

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
        // The game creates its entity renderers after the mods' init; each living one is offered for layers.
        for (AvatarRenderer<?> renderer : List.of(mc.entityRenderDispatcher.widePlayer, mc.entityRenderDispatcher.slimPlayer)) {
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers(null, renderer,
                    layer -> renderer.layers.add(avatarLayer(layer)), null);
        }
        mc.gui.newTitleScreen = Host::titleScreen; // GuiMixin's @Redirect
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        return new Host(mc);
    }

    /**
     * One client tick: the open screen, the local player's hurt time counting down, END_CLIENT_TICK,
     * then the tasks queued with execute().
     */
    public void tick() {
        if (screen() != null) screen().tick();
        if (mc.player != null && mc.player.hurtTime > 0) mc.player.hurtTime--;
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
        // Only Shift (1) and Control (2) are set; the game's GLFW modifiers also carry Alt (4) and
        // Super (8).
        int shift = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229) ? 1 : 0;
        int control = InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228) ? 2 : 0;
        // KeyboardHandlerMixin posts at the head of keyPress, while no screen is open.
        if (screen() == null) MelneTra.get().events().post(new Events.KeyInput(hid, action));
        // Key codes here are USB-HID; the game's keyPress takes GLFW key codes, where Esc is 256
        // rather than 41.
        mc.keyboardHandler.keyPress(WINDOW, action, new KeyEvent(hid, shift | control));
    }

    /** Presses and releases a mouse button (1 left, 3 right) at x, y in GUI pixels. */
    public void click(double x, double y, int button) {
        moveMouse(x, y);
        mouseButton(button, 1);
        mouseButton(button, 0);
    }

    /** Presses a mouse button at x, y and holds it: moving the mouse then drags, until mouseUp. */
    public void mouseDown(double x, double y, int button) {
        moveMouse(x, y);
        mouseButton(button, 1);
    }

    public void mouseUp(int button) {
        mouseButton(button, 0);
    }

    private void mouseButton(int button, int action) {
        // MouseHandlerMixin posts at the head of onButton, while no screen is open.
        if (screen() == null) MelneTra.get().events().post(new Events.MouseInput(button, action));
        // Buttons here are 1 left and 3 right; GLFW, as the game uses it, counts 0 left and 1
        // right.
        mc.mouseHandler.onButton(WINDOW, new MouseButtonInfo(button), action);
    }

    /** Scrolls the wheel at x, y; with no screen open a listener that cancels the scroll keeps it from the game. */
    public void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        if (screen() == null && MelneTra.get().events().post(new Events.MouseScroll(amount)).isCancelled()) return;
        mc.mouseHandler.onScroll(WINDOW, 0, amount);
    }

    /** Moves the mouse to x, y; with a button held down this drags. */
    public void moveMouse(double x, double y) {
        mc.mouseHandler.onMove(WINDOW, x, y);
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

    /**
     * Another player comes into the level at x, y, z: the offline UUID of the name (as the backend
     * stand-in registers names), a tab entry when connected.
     */
    public AbstractClientPlayer addPlayer(String name, double x, double y, double z) {
        AbstractClientPlayer player = new AbstractClientPlayer();
        player.name = name;
        player.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player.x = x;
        player.y = y;
        player.z = z;
        mc.level.players.add(player);
        if (mc.connection != null) {
            mc.connection.playerInfo.put(player.uuid, new PlayerInfo(new GameProfile(player.uuid, name)));
        }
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

    /** The local player takes damage: health falls and the hurt time starts at 10 ticks. */
    public void hurt(float amount) {
        mc.player.health = Math.max(0f, mc.player.health - amount);
        mc.player.hurtTime = 10;
    }

    /**
     * Puts a stack in one of the local player's equipment slots and in the inventory slot that holds
     * it (main hand: hotbar slot 0, feet to head: 36-39, off hand: 40).
     */
    public void equip(EquipmentSlot slot, ItemStack stack) {
        mc.player.equipment.put(slot, stack);
        mc.player.getInventory().items[switch (slot) {
            // Main hand is always hotbar slot 0 here; the game uses the selected hotbar slot.
            case MAINHAND -> 0;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> 40;
        }] = stack;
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
     * Draws one frame and returns the text it drew: in a world the level (its players through their
     * renderers' layers, then COLLECT_SUBMITS) and the HUD elements in registry order, then the open
     * screen on top with the entities it previews. What was drawn on players is kept in {@link #drawn}.
     */
    public List<GuiGraphicsExtractor.DrawnText> render() {
        drawn.clear();
        GuiGraphicsExtractor graphics =
                new GuiGraphicsExtractor(mc.window.getGuiScaledWidth(), mc.window.getGuiScaledHeight());
        if (mc.level != null) {
            renderLevel();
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
            for (EntityRenderState state : graphics.entities) {
                if (state instanceof AvatarRenderState avatar && mc.level != null
                        && mc.level.getEntity(avatar.id) instanceof AbstractClientPlayer player) {
                    renderAvatar(player, avatar, new PoseStack(), true);
                }
            }
        }
        return graphics.texts;
    }

    /** The players seen from the local player's eyes (not the own body in first person), then COLLECT_SUBMITS. */
    private void renderLevel() {
        LevelRenderState levelState = new LevelRenderState();
        if (mc.player != null) {
            // The camera stays at the eyes even in third person, where the game moves it away from
            // the player.
            levelState.cameraRenderState.pos = new Vec3(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        }
        Vec3 camera = levelState.cameraRenderState.pos;
        for (AbstractClientPlayer player : mc.level.players()) {
            if (player == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            AvatarRenderState state = (AvatarRenderState) mc.entityRenderDispatcher.getRenderer(player)
                    .createRenderState(player, mc.deltaTracker.partialTick);
            state.distanceToCameraSq = camera.distanceToSqr(player.getX(), player.getY(), player.getZ());
            PoseStack pose = new PoseStack();
            pose.translate(player.getX() - camera.x, player.getY() - camera.y, player.getZ() - camera.z);
            renderAvatar(player, state, pose, false);
        }
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(levelState, new PoseStack(), collector));
        for (SubmitNodeCollector.ModelSubmit model : collector.models) {
            String owner = model.state() instanceof AvatarRenderState avatar
                    && mc.level.getEntity(avatar.id) instanceof Entity entity ? entity.name : null;
            drawn.add(new Drawn(owner, "COLLECT_SUBMITS", false, model));
        }
        collector.customGeometry.forEach(g -> drawn.add(new Drawn(null, "COLLECT_SUBMITS", false, g)));
    }

    /**
     * A player's render state through its renderer's layers, each into its own collector, with the
     * living-entity transform (scale, body facing, flipped upright, feet 24 model pixels down).
     * Mixins are not applied, so what AbstractClientPlayerMixin (the worn cape in getSkin) and
     * EntityRendererMixin (the badge in getNameTag) change is changed here, on the state.
     */
    private void renderAvatar(AbstractClientPlayer player, AvatarRenderState state, PoseStack pose, boolean gui) {
        state.skin = MelneTra.get().backend().cosmetics().patchSkin(player.getUUID(), state.skin);
        if (state.nameTag != null && Badge.shows(player.getUUID())) {
            state.nameTag = Badge.prefix(player.getUUID(), state.nameTag);
        }
        AvatarRenderer<?> renderer = (AvatarRenderer<?>) mc.entityRenderDispatcher.getRenderer(player);
        pose.pushPose();
        pose.scale(state.scale, state.scale, state.scale);
        pose.rotateDegrees(Axis.YP, 180f - state.bodyRot);
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        for (RenderLayer<AvatarRenderState, PlayerModel> layer : renderer.layers) {
            SubmitNodeCollector collector = new SubmitNodeCollector();
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
            String by = layer.getClass().getSimpleName();
            collector.customGeometry.forEach(g -> drawn.add(new Drawn(player.name, by, gui, g)));
            collector.models.forEach(m -> drawn.add(new Drawn(player.name, by, gui, m)));
            collector.modelParts.forEach(m -> drawn.add(new Drawn(player.name, by, gui, m)));
        }
        pose.popPose();
        if (!gui && state.nameTag != null) drawn.add(new Drawn(player.name, "name tag", false, state.nameTag));
        // AvatarRendererMixin: the player's Spotify song as a line by the name tag
        Component song = gui || state.nameTag == null ? null : Spotify.line(player.getUUID(), state.distanceToCameraSq);
        if (song != null) drawn.add(new Drawn(player.name, "song", false, song));
    }

    @SuppressWarnings("unchecked")
    private static RenderLayer<AvatarRenderState, PlayerModel> avatarLayer(RenderLayer<?, ?> layer) {
        return (RenderLayer<AvatarRenderState, PlayerModel>) layer;
    }

    public Screen screen() {
        return mc.gui.screen();
    }

    /**
     * Opens the game's title screen, as the game does at start with no world joined; GuiMixin's swap
     * for EyTitleScreen (Custom Main Menu on) is made here, since mixins are not applied.
     */
    public Screen openTitleScreen() {
        mc.gui.setScreen(titleScreen());
        return screen();
    }

    /** GuiMixin's title screen: EyTitleScreen while Custom Main Menu is on, else the game's. */
    private static TitleScreen titleScreen() {
        return MelneTra.get().settings().customMainMenu.isEnabled() ? new EyTitleScreen() : new TitleScreen();
    }

    /** Fires CLIENT_STOPPING, as the game does before it exits. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mc.stop();
    }
}
