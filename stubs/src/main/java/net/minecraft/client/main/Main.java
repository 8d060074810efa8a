// Stand-in for Minecraft: the game's main, written for the stand-in game (it plays the launcher's and the window's part).
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.textures.GpuTexture;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

/**
 * Starts the game: reads the usual arguments (--gameDir, --username, --uuid, --accessToken, --version), builds
 * Minecraft, opens its window on the X display (GLFW without a graphics API), feeds the window's input to the
 * keyboard and mouse handlers, opens the title screen and runs the game loop: poll the window's events, then one
 * frame (Minecraft.runTick, which runs the 20 ticks a second that are due), at the frame rate the game asks for.
 * The loop ends when the window is closed or the game stops; the game is then closed and the process exits.
 *
 * "ready" is printed after the first frame. Standard input takes one command a line, run on the game thread; each
 * ends with a line "done COMMAND":
 * frame (what the last frame drew), world (join a singleplayer world), quit (close the game).
 */
public class Main {
    /** What the game thread runs after the frame it is drawing: the frame command prints the frame drawn after it came. */
    private static final Queue<Runnable> afterFrame = new ConcurrentLinkedQueue<>();

    public static void main(String[] args) {
        String name = option(args, "--username", "Player"), uuid = option(args, "--uuid", "");
        User user = new User(name, uuid.isEmpty() ? UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) : uuid(uuid),
                option(args, "--accessToken", ""), Optional.empty(), Optional.empty());
        GameConfig config = new GameConfig(new GameConfig.UserData(user), new GameConfig.LocationInfo(new File(option(args, "--gameDir", "."))),
                new GameConfig.GameData(option(args, "--version", "26.1")));

        GLFWErrorCallback.createPrint(System.err).set();
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is DISPLAY set to a running X display (e.g. Xvfb :99)?");
        Minecraft minecraft = new Minecraft(config);
        Window window = minecraft.getWindow();
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long handle = GLFW.glfwCreateWindow(window.getScreenWidth(), window.getScreenHeight(), "Minecraft", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open the window");
        window.setHandle(handle);
        setupInput(minecraft, handle);
        minecraft.updateTitle();
        minecraft.setScreen(new TitleScreen());
        readCommands(minecraft);

        int code = 0;
        try {
            long started = System.nanoTime(), next = started;
            while (minecraft.isRunning() && !GLFW.glfwWindowShouldClose(handle)) {
                GLFW.glfwPollEvents();
                minecraft.runTick(true);
                if (next == started) print("ready");
                for (Runnable task; (task = afterFrame.poll()) != null; ) task.run();
                next += 1_000_000_000L / Math.max(1, minecraft.getFramerateLimitTracker().getFramerateLimit());
                long now = System.nanoTime();
                if (next > now) LockSupport.parkNanos(next - now); else next = now;
            }
        } catch (Throwable crash) {
            System.err.println("---- The game crashed ----");
            crash.printStackTrace();
            code = 1;
        }
        minecraft.close();
        Callbacks.glfwFreeCallbacks(handle);
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
        print("done quit");
        System.exit(code);
    }

    /** The window's callbacks, as the game sets them: keys, characters, buttons, pointer, wheel, size and focus. */
    private static void setupInput(Minecraft minecraft, long handle) {
        GLFW.glfwSetKeyCallback(handle, (window, key, scancode, action, mods) -> minecraft.keyboardHandler.keyPress(window, action, new KeyEvent(key, scancode, mods)));
        GLFW.glfwSetCharModsCallback(handle, (window, codepoint, mods) -> minecraft.keyboardHandler.charTyped(window, new CharacterEvent(codepoint, mods)));
        GLFW.glfwSetMouseButtonCallback(handle, (window, button, action, mods) -> minecraft.mouseHandler.onButton(window, new MouseButtonInfo(button, mods), action));
        GLFW.glfwSetCursorPosCallback(handle, (window, x, y) -> minecraft.mouseHandler.onMove(window, x, y));
        GLFW.glfwSetScrollCallback(handle, (window, x, y) -> minecraft.mouseHandler.onScroll(window, x, y));
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, width, height) -> { minecraft.getWindow().onResize(width, height); minecraft.resizeDisplay(); });
        GLFW.glfwSetWindowFocusCallback(handle, (window, focused) -> minecraft.setWindowActive(focused));
    }

    /** Standard input, read on its own thread; each command runs on the game thread. The end of input stops nothing. */
    private static void readCommands(Minecraft minecraft) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim().toLowerCase(Locale.ROOT);
                    switch (command) {
                        case "" -> {}
                        case "frame" -> minecraft.execute(() -> afterFrame.add(() -> print(frame(minecraft) + "done frame")));
                        case "world" -> minecraft.execute(() -> { minecraft.joinSingleplayerWorld("New World"); print("done world"); });
                        case "quit" -> minecraft.execute(minecraft::stop);
                        default -> print("unknown command: " + command + " (frame, world, quit)");
                    }
                }
            } catch (IOException ignored) {}
        }, "Standard input");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * What the last frame drew: the screen, every text (position in GUI pixels, colour), the labels of the screen's
     * widgets, how many other draws there were, the window (size, place, mode, frame, the monitor it holds) and the
     * camera; in a world also the field of view and the light the lightmap gives the player (sky light 15, block
     * light 0: the level is open air) and the darkest spot (no light).
     */
    private static String frame(Minecraft minecraft) {
        StringBuilder out = new StringBuilder();
        GuiGraphicsExtractor frame = minecraft.getLastFrame();
        Screen screen = minecraft.screen;
        out.append("frame ").append(frame == null ? "none" : frame.guiWidth() + "x" + frame.guiHeight())
                .append(" screen ").append(screen == null ? "none" : screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"").append('\n');
        Map<String, Integer> others = new TreeMap<>();
        if (frame != null) for (GuiGraphicsExtractor.Drawn d : frame.drawn) {
            if (d.kind().equals("text")) out.append(String.format(Locale.ROOT, "text %d,%d #%08X \"%s\"%n", d.x(), d.y(), d.color(), d.text()));
            else others.merge(d.kind(), 1, Integer::sum);
        }
        if (screen != null) for (GuiEventListener child : screen.children()) if (child instanceof AbstractWidget w)
            out.append(String.format(Locale.ROOT, "widget %s %d,%d %dx%d%s \"%s\"%n", w.getClass().getSimpleName(), w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                    w.active && w.visible ? "" : " inactive", w.getMessage() == null ? "" : w.getMessage().getString()));
        if (!others.isEmpty()) out.append("draws ").append(others).append('\n');
        long handle = minecraft.getWindow().handle(), monitor = GLFW.glfwGetWindowMonitor(handle);
        int[] width = new int[1], height = new int[1], x = new int[1], y = new int[1];
        GLFW.glfwGetWindowSize(handle, width, height);
        GLFW.glfwGetWindowPos(handle, x, y);
        out.append(String.format(Locale.ROOT, "window %dx%d at %d,%d %s %s monitor %s%n", width[0], height[0], x[0], y[0], minecraft.getWindow().isFullscreen() ? "fullscreen" : "windowed",
                GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) == GLFW.GLFW_TRUE ? "decorated" : "undecorated", monitor == 0L ? "none" : GLFW.glfwGetMonitorName(monitor)));
        LocalPlayer player = minecraft.player;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        out.append("camera ").append(minecraft.options.getCameraType());
        if (player == null) out.append(" no player");
        else out.append(String.format(Locale.ROOT, " player %s at %.2f %.2f %.2f yaw %.1f pitch %.1f view at %.2f %.2f %.2f yaw %.1f pitch %.1f", player.getGameProfile().name(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), camera.position().x, camera.position().y, camera.position().z,
                camera.yRot(), camera.xRot()));
        GpuTexture light = minecraft.gameRenderer.lightmap().getTextureView().texture();
        if (player != null) out.append(String.format(Locale.ROOT, " fov %.1f light %.2f darkest %.2f", minecraft.gameRenderer.fov(), brightness(light.texel(0, 15)), brightness(light.texel(0, 0))));
        return out.append('\n').toString();
    }

    /** The brightest channel of an ARGB texel, 0 to 1. */
    private static float brightness(int argb) { return Math.max(argb >> 16 & 0xFF, Math.max(argb >> 8 & 0xFF, argb & 0xFF)) / 255F; }

    private static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    /** A profile id with or without its dashes. */
    private static UUID uuid(String text) {
        return UUID.fromString(text.contains("-") ? text : text.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }
}
