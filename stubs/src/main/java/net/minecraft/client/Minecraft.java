// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.SplashManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

/**
 * The game. The game loop drives it: runTick once a frame, which runs queued tasks and the ticks due (20 a second);
 * input reaches keyboardHandler and mouseHandler. The player plays offline as "Player".
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window = new Window(854, 480);
    private final User user;
    private final String launchVersion;
    private final UserApiService userApiService;
    private final CompletableFuture<ProfileResult> profileFuture;
    private final CompletableFuture<UserApiService.UserProperties> userPropertiesFuture;
    private final PlayerSocialManager playerSocialManager;
    private final ProfileKeyPairManager profileKeyPairManager;
    private final ClientTelemetryManager telemetryManager;
    private ReportingContext reportingContext;
    private final Services services = new Services(new MinecraftSessionService());
    private final SoundManager soundManager;
    private final MusicManager musicManager = new MusicManager(this);
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final SplashManager splashManager = new SplashManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ChatListener chatListener = new ChatListener();
    private final RenderTarget mainRenderTarget = new RenderTarget("Main", true) {};
    private final FramerateLimitTracker framerateLimitTracker;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer(20.0F, System.currentTimeMillis());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Overlay overlay;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private boolean windowActive = true;
    private int fps, frames;
    private long fpsStart = System.currentTimeMillis();
    private volatile boolean running = true;
    private GuiGraphicsExtractor lastFrame;

    public Minecraft(GameConfig config) {
        instance = this;
        gameDirectory = config.location.gameDirectory;
        user = config.user.user;
        launchVersion = config.game.launchVersion;
        userApiService = new YggdrasilAuthenticationService(Proxy.NO_PROXY).createUserApiService(user.getAccessToken());
        profileFuture = CompletableFuture.completedFuture(services.sessionService().fetchProfile(user.getProfileId(), true));
        userPropertiesFuture = CompletableFuture.supplyAsync(userApiService::fetchProperties);
        options = new Options(this, gameDirectory);
        framerateLimitTracker = new FramerateLimitTracker(options, this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        gui = new Gui(this);
        soundManager = new SoundManager(options);
        playerSocialManager = new PlayerSocialManager(this, userApiService);
        profileKeyPairManager = ProfileKeyPairManager.create(userApiService, user, gameDirectory.toPath());
        telemetryManager = new ClientTelemetryManager(this, userApiService, user);
        reportingContext = ReportingContext.create(ReportEnvironment.local(), userApiService);
        mainRenderTarget.resize(window.getScreenWidth(), window.getScreenHeight());
        resourceManager.reload(packs());
    }

    /** The game's packs, then the resource packs selected in the options. */
    private List<Path> packs() {
        List<Path> packs = classPathPacks();
        for (String name : options.resourcePacks) {
            if (!name.startsWith("file/")) continue;
            Path pack = gameDirectory.toPath().resolve("resourcepacks").resolve(name.substring(5));
            if (Files.isDirectory(pack)) packs.add(pack);
            else if (Files.isRegularFile(pack)) try { packs.add(FileSystems.newFileSystem(pack).getPath("/")); } catch (IOException ignored) {}
        }
        return packs;
    }

    /** The class path folders and jars that hold assets (the game's, then the mods' the loader added), lowest first. */
    private static List<Path> classPathPacks() {
        List<Path> packs = new ArrayList<>();
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        if (Minecraft.class.getClassLoader() instanceof URLClassLoader loader)
            for (URL url : loader.getURLs()) try { entries.add(Path.of(url.toURI()).toString()); } catch (URISyntaxException | IllegalArgumentException ignored) {}
        for (String entry : entries) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            if (Files.isDirectory(path.resolve("assets"))) packs.add(path);
            else if (entry.endsWith(".jar") && Files.isRegularFile(path)) try {
                FileSystem jar = FileSystems.newFileSystem(path);
                if (Files.isDirectory(jar.getPath("/assets"))) packs.add(jar.getPath("/")); else jar.close();
            } catch (IOException ignored) {}
        }
        return packs;
    }

    public static Minecraft getInstance() { return instance; }

    /** Runs the task on the game thread at the next frame. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Opens the screen (the title screen when null and out of a world), closing the one open before. */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.added();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The window changed size: the GUI scale follows and the open screen is laid out again. */
    public void resizeDisplay() {
        mainRenderTarget.resize(window.getScreenWidth(), window.getScreenHeight());
        if (screen != null) screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * One frame: queued tasks, then the ticks due, then the mouse turns the player, the camera takes its place, the
     * level is rendered in a world and the GUI (HUD and open screen) is drawn into a new recording, kept as the last
     * frame. Frames are counted each second.
     */
    public void runTick(boolean render) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        long now = System.currentTimeMillis();
        int ticks = deltaTracker.advanceTime(now);
        for (int i = 0; i < ticks; i++) tick();
        if (!render) return;
        mouseHandler.turnPlayer();
        gameRenderer.getMainCamera().setup(level, player, !options.getCameraType().isFirstPerson(), options.getCameraType().isMirrored(), deltaTracker.getPartialTick());
        if (level != null) gameRenderer.renderLevel(deltaTracker);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(), new GuiRenderState());
        gui.extractRenderState(graphics, deltaTracker);
        lastFrame = graphics;
        frames++;
        if (now - fpsStart >= 1000L) { fps = frames; frames = 0; fpsStart = now; }
    }

    public void tick() {
        if (screen != null) screen.tick();
        else handleKeybinds();
        if (level != null) level.tick();
        gameRenderer.getMainCamera().tick();
        gameRenderer.tick();
        musicManager.tick();
        soundManager.tick();
    }

    /**
     * The game's own key actions with no screen open: the chat key opens the chat, the command key opens it with "/"
     * typed; attack and use find nothing to act on here, so their presses are used up.
     */
    private void handleKeybinds() {
        if (options.keyChat.consumeClick()) openChatScreen("");
        if (screen == null && options.keyCommand.consumeClick()) openChatScreen("/");
        while (options.keyAttack.consumeClick()) {}
        while (options.keyUse.consumeClick()) {}
    }

    private void openChatScreen(String text) { setScreen(new ChatScreen(text)); }

    /** Opens the game menu (only the pause, without the menu, when pauseOnly) unless a screen is open. */
    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    private String createTitle() { return "Minecraft " + launchVersion + (singleplayerServer != null ? " - Singleplayer" : ""); }

    public void updateTitle() { if (window.handle() != 0L) GLFW.glfwSetWindowTitle(window.handle(), createTitle()); }

    /** Joins a new singleplayer world: its server, the connection to it, the overworld, and the player standing in it at spawn; the screen closes and mods hear of the join. */
    public void joinSingleplayerWorld(String name) {
        singleplayerServer = new IntegratedServer(new WorldData(name, GameType.SURVIVAL, Difficulty.NORMAL));
        connection = new ClientPacketListener(null);
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(level, getGameProfile());
        player.setPos(0.5, 64.0, 0.5);
        level.addEntity(player);
        setScreen(null);
        updateTitle();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, this);
    }

    /** Leaves the world (and its server) for the title screen; mods hear of the disconnect first. */
    public void disconnectFromWorld() {
        if (level != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        if (singleplayerServer != null) singleplayerServer.getConnection().stop();
        level = null; player = null; hitResult = null; crosshairPickEntity = null;
        connection = null; currentServer = null; singleplayerServer = null;
        setScreen(null);
    }

    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    /**
     * Shuts the game down: options saved and the account's telemetry ended. The open screen is left as it is (the mod
     * writes its last state at the head of close and takes no saves after it).
     */
    public void close() {
        running = false;
        options.save();
        telemetryManager.close();
    }

    public Window getWindow() { return window; }
    public FramerateLimitTracker getFramerateLimitTracker() { return framerateLimitTracker; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public int getFps() { return fps; }
    /** What the last frame drew, or null before the first. */
    public GuiGraphicsExtractor getLastFrame() { return lastFrame; }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }
    public boolean hasShiftDown() { return held(GLFW.GLFW_KEY_LEFT_SHIFT) || held(GLFW.GLFW_KEY_RIGHT_SHIFT); }
    public boolean hasAltDown() { return held(GLFW.GLFW_KEY_LEFT_ALT) || held(GLFW.GLFW_KEY_RIGHT_ALT); }
    private boolean held(int key) { return window.handle() != 0L && GLFW.glfwGetKey(window.handle(), key) == GLFW.GLFW_PRESS; }

    public Entity getCameraEntity() { return player; }
    /** Glowing comes from effects and teams, which are not simulated: no entity glows. */
    public boolean shouldEntityAppearGlowing(Entity entity) { return false; }

    public User getUser() { return user; }
    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }
    public Services services() { return services; }
    public boolean isDemo() { return false; }
    public boolean allowsMultiplayer() { return true; }

    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public Overlay getOverlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public SplashManager getSplashManager() { return splashManager; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public ChatListener getChatListener() { return chatListener; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** Mipmap levels only matter to real texture uploads; nothing is uploaded here. */
    public void updateMaxMipLevel(int levels) {}

    /** Textures are reloaded at the next frame; the stand-in's textures need no reload. */
    public CompletableFuture<Void> delayTextureReload() { return CompletableFuture.completedFuture(null); }
}
