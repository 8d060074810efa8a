/*
 * Drives PixelScreen in a game shared by all tests. start builds the game, gives it a GLFW window
 * on the null platform, registers the mod's key mappings, initializes the mod, joins a
 * singleplayer world and turns animations off. frame ticks once and returns what was drawn. click
 * turns a drawn box into a cursor move and a left press and release in screen pixels. One test
 * flips a module switch and checks that the change reaches the saved config once Right Shift
 * closes the menu. The other checks that Escape on the inbox returns to the screen it was opened
 * from.
 */
package eu.velredex.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.config.ClientConfig;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PixelScreenTest {
    /**
     * Static, because the game made in start lives for the whole class.
     */
    @TempDir static Path game;
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        // The menu reads held modifier keys from the window, so the game gets one: GLFW's own, on no display.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        assertTrue(GLFW.glfwInit());
        // No client API, so the window has no graphics context.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        // The window takes the game's screen size, so the click scaling below matches it.
        mc.getWindow().setHandle(GLFW.glfwCreateWindow(mc.getWindow().getScreenWidth(), mc.getWindow().getScreenHeight(), "Minecraft", 0L, 0L));
        // The mod's key mappings are added before initialize.
        mc.options.keyMappings = PixoKeys.register(mc.options.keyMappings); // what OptionsMixin adds to Options.load
        PixoClient.initialize(game);
        mc.joinSingleplayerWorld("New World");
        // Set after initialize, once config() has a profile to change.
        PixoClient.config().profile().animations = false;
    }

    @AfterAll
    static void stop() {
        // The window is destroyed before GLFW is terminated.
        GLFW.glfwDestroyWindow(mc.getWindow().handle());
        GLFW.glfwTerminate();
    }

    private static GuiGraphicsExtractor frame() {
        // Passing true also renders a frame, whose draws getLastFrame returns.
        mc.runTick(true);
        return mc.getLastFrame();
    }

    private static GuiGraphicsExtractor.Drawn text(GuiGraphicsExtractor g, String value) {
        // Takes the first text draw with exactly this string, and otherwise fails listing
        // everything drawn.
        return g.drawn.stream().filter(d -> d.kind().equals("text") && d.text().equals(value)).findFirst().orElseThrow(() -> new AssertionError(value + " not drawn: " + g.drawn));
    }

    /** Presses and releases the left button at the middle of what was drawn, through the window's mouse events. */
    private static void click(GuiGraphicsExtractor.Drawn at) {
        long window = mc.getWindow().handle();
        // Draws are in GUI units and mouse events in screen pixels: at scale 2, a box at x 100 and
        // 20 wide is clicked at 110 GUI, which is 220 pixels.
        double scale = mc.getWindow().getScreenWidth() / (double) mc.getWindow().getGuiScaledWidth();
        mc.mouseHandler.onMove(window, (at.x() + at.w() / 2.0) * scale, (at.y() + at.h() / 2.0) * scale);
        mc.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mc.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
    }

    /**
     * A new ClientConfig reads config/velredex-test from disk, so only what was written there
     * counts.
     */
    private static boolean saved(String id) {
        ClientConfig saved = new ClientConfig(game.resolve("config/velredex-test"));
        saved.load();
        return saved.state(id).enabled;
    }

    @Test
    void switchingAModuleInTheModMenuIsSavedWhenTheMenuCloses() throws Exception {
        // The module's state at the start is whatever earlier tests left, so the test checks for
        // the flipped value.
        boolean before = PixoClient.config().state("item_physics").enabled;
        mc.setScreen(new PixelScreen("mods"));
        GuiGraphicsExtractor g = frame();
        // A card draws the module's name, its category, then its switch.
        int name = g.drawn.indexOf(text(g, "Item Physics"));
        // The first fill drawn after the name is the switch.
        click(g.drawn.subList(name, g.drawn.size()).stream().filter(d -> d.kind().equals("fill")).findFirst().orElseThrow());
        assertEquals(!before, PixoClient.config().state("item_physics").enabled);
        // Right Shift closes the menu, leaving no screen.
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_RIGHT_SHIFT, 0, 0));
        assertNull(mc.screen);
        // Closing saved the profile on the profile writer's thread; a fresh config reads it from disk.
        for (int i = 0; i < 500 && saved("item_physics") == before; i++) Thread.sleep(10);
        assertEquals(!before, saved("item_physics"));
    }

    @Test
    void escapeOnTheInboxReturnsToTheScreenItWasOpenedFrom() {
        PixelScreen mods = new PixelScreen("mods");
        mc.setScreen(mods);
        // inbox is given the screen to go back to.
        mc.setScreen(PixelScreen.inbox(mods));
        frame();
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        // The very same mods instance is back, not a new screen.
        assertSame(mods, mc.screen);
    }
}
