/*
 * Boots the client mod by building the shared services in a fixed order, then wiring Fabric tick,
 * HUD, input, combat, connection and entity-render callbacks into them. The services live in
 * instance fields behind a static singleton, which is published before any service is built. Each
 * client tick posts a tick event on the bus and then ticks the config, backend, ban screen and
 * update checker in that order. Several vanilla HUD elements are replaced so modules can draw
 * instead of them or around them. On stopping, the config is saved and shut down before the
 * backend shuts down.
 */
package de.melnetra;

import de.melnetra.backend.Backend;
import de.melnetra.core.ConfigManager;
import de.melnetra.core.CpsTracker;
import de.melnetra.core.EventManager;
import de.melnetra.core.Events;
import de.melnetra.core.ModuleManager;
import de.melnetra.core.ProfileManager;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.screens.BanScreen;
import de.melnetra.hud.HUDManager;
import de.melnetra.modules.render.ActionBossBar;
import de.melnetra.modules.render.CustomCrosshair;
import de.melnetra.modules.render.ScoreboardModule;
import de.melnetra.notification.NotificationManager;
import de.melnetra.render.AccessoriesLayer;
import de.melnetra.render.AuraLayer;
import de.melnetra.render.CompanionLayer;
import de.melnetra.render.MiniMeRenderer;
import de.melnetra.render.SuitLayer;
import de.melnetra.render.WingsLayer;
import de.melnetra.settings.ClientSettings;
import de.melnetra.settings.Setting;
import de.melnetra.update.UpdateChecker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Owns every long-lived client service and the few Fabric events
 * that do not fit into a module (client ticks, rendering, key input).
 */
public final class MelneTra implements ClientModInitializer {

    public static final String MOD_ID = "melnetra";
    public static final String NAME = "MelneTra";
    public static final String DEVELOPER = "einEntwickler";
    public static final Logger LOGGER = LoggerFactory.getLogger(NAME);
    /**
     * Resolved once at class load from the mod metadata; falls back to "dev" when no mod container
     * with MOD_ID is found.
     */
    public static final String VERSION = FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");

    /**
     * Stays null until onInitializeClient runs, which is what get() and getOrNull() tell apart.
     */
    private static MelneTra instance;

    private EventManager events;
    private ClientSettings settings;
    private NotificationManager notifications;
    private HUDManager hud;
    private CpsTracker cps;
    private ModuleManager modules;
    private ConfigManager config;
    private ProfileManager profiles;
    private Backend backend;
    /**
     * The only service built at construction, so it exists even before onInitializeClient assigns
     * the other fields.
     */
    private final UpdateChecker updates = new UpdateChecker();

    /**
     * Throws instead of returning null, so code that can run before client init should call
     * getOrNull() instead.
     */
    public static MelneTra get() {
        if (instance == null) {
            throw new IllegalStateException(NAME + " is not initialised yet");
        }
        return instance;
    }

    public static MelneTra getOrNull() {
        return instance;
    }

    /**
     * Puts a path under this mod's namespace; id("hud") gives melnetra:hud.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitializeClient() {
        long start = System.currentTimeMillis();
        // Published before any service is built so constructors that call MelneTra.get() find the
        // instance.
        instance = this;

        events = new EventManager();
        settings = new ClientSettings();
        notifications = new NotificationManager();
        hud = new HUDManager();
        // CpsTracker receives the event bus, so events must be created before it.
        cps = new CpsTracker(events);
        // The module manager receives the HUD manager and is initialised right away, before config
        // and profiles are created.
        modules = new ModuleManager(hud);
        modules.init();

        // ConfigManager and ProfileManager get this whole instance rather than single services.
        config = new ConfigManager(this);
        profiles = new ProfileManager(this);
        profiles.init();

        // The hook is static and global, so every Setting change from now on marks the config
        // dirty; it needs config to exist because the method reference binds to it.
        Setting.setGlobalChangeHook(config::markDirty);
        backend = new Backend(settings);

        // Registered last so every callback below captures fields that are already assigned.
        registerFabricHooks();

        LOGGER.info("{} {} initialised with {} modules in {} ms",
                NAME, VERSION, modules.getModules().size(), System.currentTimeMillis() - start);
    }

    private void registerFabricHooks() {
        // Runs once per client tick; modules see the tick event before config, backend and update
        // checks run.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            events.post(Events.ClientTick.INSTANCE);
            config.tick();
            backend.tick();
            BanScreen.tick(client);
            updates.tick();
        });

        // Draws the module HUD just before the chat layer, so chat is drawn over it.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("hud"), hud::render);
        HudElementRegistry.addLast(id("notifications"), (graphics, delta) -> {
            // Notifications are hidden while an EyScreen is open.
            if (!(Minecraft.getInstance().gui.screen() instanceof EyScreen)) {
                notifications.render(graphics);
            }
        });

        // Falls back to the vanilla crosshair when the module is absent or shouldRender() returns
        // false.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original -> (graphics, delta) -> {
            CustomCrosshair crosshair = modules.get(CustomCrosshair.class);
            if (crosshair != null && crosshair.shouldRender()) {
                crosshair.render(graphics);
            } else {
                original.extractRenderState(graphics, delta);
            }
        });

        // The vanilla sidebar is skipped while the Scoreboard module draws its own.
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, original -> (graphics, delta) -> {
            if (!ScoreboardModule.replacesVanilla()) original.extractRenderState(graphics, delta);
        });

        // The vanilla draw is passed in as a Runnable, so ActionBossBar decides whether and when
        // it runs.
        HudElementRegistry.replaceElement(VanillaHudElements.OVERLAY_MESSAGE,
                original -> (graphics, delta) -> ActionBossBar.renderActionBar(graphics,
                        () -> original.extractRenderState(graphics, delta)));
        HudElementRegistry.replaceElement(VanillaHudElements.BOSS_BAR,
                original -> (graphics, delta) -> ActionBossBar.renderBossBar(graphics,
                        () -> original.extractRenderState(graphics, delta)));

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Only attacks by the local player on the client side are posted; the callback always
            // returns PASS, so the attack goes on unchanged.
            if (level.isClientSide() && player == Minecraft.getInstance().player) {
                events.post(new Events.AttackEntity(entity));
            }
            return InteractionResult.PASS;
        });

        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) ->
                events.post(new Events.BlockBreak(pos)));

        // The join event is deferred with client.execute, so subscribers receive it through the
        // client's task queue.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                client.execute(() -> events.post(new Events.WorldJoin())));

        events.subscribe(Events.KeyInput.class, e -> {
            // Repeats and releases are ignored, and so is any key while a screen is open.
            if (e.action() != GLFW.GLFW_PRESS) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui.screen() != null) {
                return;
            }
            // The menu keybind is checked first, so a module bound to the same key never receives
            // that press.
            if (e.key() == settings.menuKeybind.getKey()) {
                mc.gui.setScreen(new ClickGUI());
            } else {
                modules.onKeyPressed(e.key());
            }
        });

        // Connect the backend once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> backend.start());

        MiniMeRenderer.register();
        // Cosmetic layers on every player renderer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // The layers take a parent typed on AvatarRenderState and PlayerModel, which the
            // wildcard renderer cannot be assigned to directly, hence the unchecked cast through
            // Object.
            if (renderer instanceof AvatarRenderer<?> avatar) {
                @SuppressWarnings("unchecked")
                var parent = (net.minecraft.client.renderer.entity.RenderLayerParent<
                        net.minecraft.client.renderer.entity.state.AvatarRenderState,
                        net.minecraft.client.model.player.PlayerModel>) (Object) avatar;
                // All five cosmetic layers are added to every avatar renderer in this order.
                helper.register(new SuitLayer(parent));
                helper.register(new WingsLayer(parent));
                helper.register(new AccessoriesLayer(parent));
                helper.register(new AuraLayer(parent));
                helper.register(new CompanionLayer(parent));
            }
        });

        // saveNow runs before config shutdown so pending changes are written, and the backend
        // closes last.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            config.saveNow();
            config.shutdown();
            backend.shutdown();
        });
    }

    /**
     * Like the other accessors except updates(), this returns null until onInitializeClient has
     * assigned the field.
     */
    public EventManager events() { return events; }

    public ClientSettings settings() { return settings; }

    public NotificationManager notifications() { return notifications; }

    public HUDManager hud() { return hud; }

    public CpsTracker cps() { return cps; }

    public ModuleManager modules() { return modules; }

    public ConfigManager config() { return config; }

    public UpdateChecker updates() { return updates; }

    public Backend backend() { return backend; }

    public ProfileManager profiles() { return profiles; }
}
