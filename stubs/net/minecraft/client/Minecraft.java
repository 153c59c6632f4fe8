// Stand-in for the game's Minecraft client (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.Window;

import de.melnetra.mixin.MinecraftAccessor;

import java.io.File;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * The one client. World state (player, level, connection, current server) is null until the host
 * joins a world. Implements MinecraftAccessor as mixin weaving would.
 */
public class Minecraft implements MinecraftAccessor {
    /**
     * Unlike the game, where getInstance returns the client built once at startup, this client is
     * built on the first getInstance call. That call is synchronized and uses a no-argument
     * constructor that sets up only the parts listed below.
     */
    private static Minecraft instance;

    public static synchronized Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    // Created in the constructor, after the instance is published, so parts that look up the
    // client while being built find this one.
    public final File gameDirectory;
    public final Options options;
    public Font font;
    public final Window window;
    public final DeltaTracker deltaTracker;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final TextInputManager textInputManager;
    public final LanguageManager languageManager;
    public final ResourceManager resourceManager;
    public final TextureManager textureManager;
    public final SoundManager soundManager;
    public final EntityRenderDispatcher entityRenderDispatcher;
    public final LevelExtractor levelExtractor;

    public LocalPlayer player;
    public ClientLevel level;
    public ClientPacketListener connection;
    public ServerData currentServer;
    public IntegratedServer singleplayerServer;
    public Entity crosshairPickEntity;
    public boolean paused;
    public int fps;
    public boolean running = true;
    public boolean multiplayerAllowed = true;
    public boolean realmsAllowed = true;
    public Proxy proxy = Proxy.NO_PROXY;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    // Session and online services (reached through MinecraftAccessor). The default session is an
    // offline user, so offline developer mode is on; a run that signs in online turns it off.
    private User user = new User("Player",
            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "",
            Optional.empty(), Optional.empty());
    public boolean offlineDeveloperMode = true;
    private final Services services = new Services(new MinecraftSessionService());
    private CompletableFuture<ProfileResult> profileFuture = CompletableFuture.completedFuture(null);
    private UserApiService userApiService = UserApiService.OFFLINE;
    private CompletableFuture<UserApiService.UserProperties> userPropertiesFuture =
            CompletableFuture.completedFuture(UserApiService.OFFLINE_PROPERTIES);
    private ProfileKeyPairManager profileKeyPairManager = ProfileKeyPairManager.EMPTY_KEY_MANAGER;
    private ReportingContext reportingContext;
    private PlayerSocialManager playerSocialManager;
    private RemoteFriendListUpdateHandler remoteFriendListUpdateHandler = new RemoteFriendListUpdateHandler(null, this);

    private Minecraft() {
        instance = this;
        gameDirectory = new File(System.getProperty("minecraft.gameDir", "run"));
        options = new Options(gameDirectory);
        font = new Font();
        window = new Window();
        deltaTracker = new DeltaTracker();
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        textInputManager = new TextInputManager();
        languageManager = new LanguageManager();
        resourceManager = new ResourceManager();
        textureManager = new TextureManager();
        soundManager = new SoundManager();
        entityRenderDispatcher = new EntityRenderDispatcher();
        levelExtractor = new LevelExtractor();
    }

    /** Queues a task for the client thread; the host runs the queue with {@link #runTasks()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task, including ones queued while running. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public User getUser() {
        return user;
    }

    public Services services() {
        return services;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getFps() {
        return fps;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public boolean allowsMultiplayer() {
        return multiplayerAllowed;
    }

    public boolean allowsRealms() {
        return realmsAllowed;
    }

    /** Left or right Shift held. */
    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    /** Asks the game to quit; the host ends its loop when {@link #running} turns false. */
    public void stop() {
        running = false;
    }

    // MinecraftAccessor

    @Override
    public void melnetra$setUser(User user) {
        this.user = user;
    }

    @Override
    public void melnetra$setProfileFuture(CompletableFuture<ProfileResult> future) {
        this.profileFuture = future;
    }

    @Override
    public UserApiService melnetra$getUserApiService() {
        return userApiService;
    }

    @Override
    public void melnetra$setUserApiService(UserApiService service) {
        this.userApiService = service;
    }

    @Override
    public void melnetra$setUserPropertiesFuture(CompletableFuture<UserApiService.UserProperties> future) {
        this.userPropertiesFuture = future;
    }

    @Override
    public void melnetra$setProfileKeyPairManager(ProfileKeyPairManager manager) {
        this.profileKeyPairManager = manager;
    }

    @Override
    public void melnetra$setReportingContext(ReportingContext context) {
        this.reportingContext = context;
    }

    @Override
    public void melnetra$setPlayerSocialManager(PlayerSocialManager manager) {
        this.playerSocialManager = manager;
    }

    @Override
    public RemoteFriendListUpdateHandler melnetra$getRemoteFriendListUpdateHandler() {
        return remoteFriendListUpdateHandler;
    }

    @Override
    public void melnetra$setRemoteFriendListUpdateHandler(RemoteFriendListUpdateHandler handler) {
        this.remoteFriendListUpdateHandler = handler;
    }

    @Override
    public Services melnetra$getServices() {
        return services;
    }

    @Override
    public boolean melnetra$isOfflineDeveloperMode() {
        return offlineDeveloperMode;
    }
}
