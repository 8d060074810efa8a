/*
 * Renders HUD frames in a singleplayer world to check where modules are placed, where their text
 * is drawn, how the HUD editor moves a module, and when no bounds are reported. Setup places the
 * player once, and each test resets the layout so only fps and coordinates are enabled. frame()
 * must run before bounds(), since the hidden-GUI test shows the bounds follow the latest render.
 */
package eu.velredex.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class HudRendererTest {
    @TempDir static Path game;
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        PixoClient.initialize(game);
        mc.joinSingleplayerWorld("New World");
        // Rounding down 10.5 and -4.5 gives the block position "10, 64, -5" that the first test
        // expects.
        mc.player.setPos(10.5, 64, -4.5);
    }

    /** Only fps (a quarter across, half down) and coordinates (top right) are on. */
    @BeforeEach
    void layout() {
        ClientConfig config = PixoClient.config();
        // Disables every HUD module first, so nothing left over from another test adds bounds.
        for (ModuleSpec spec : Modules.ALL) if (spec.hud()) config.state(spec.id()).enabled = false;
        // fps is placed at a quarter of the width and half the height with anchors -1, -1, and its
        // top-left corner lands there.
        place(config.state("fps"), .25, .5, -1, -1);
        // Anchor x 2 puts the right edge of the box on the right edge of the screen.
        place(config.state("coordinates"), 0, 0, 2, 0);
        // Snapping is turned off, so a drag moves the module by exactly the pointer's movement.
        config.profile().snap = false;
    }

    private static void place(ClientConfig.State state, double x, double y, int anchorX, int anchorY) {
        // Clears the placement and width reference and sets scale to 1, so the bounds depend only
        // on x, y and the anchors.
        state.enabled = true; state.x = x; state.y = y; state.anchorX = anchorX; state.anchorY = anchorY; state.placement = null; state.widthReference = 0; state.set("scale", 1);
    }

    private static GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), new GuiRenderState());
        HudRenderer.render(g, false, -1, -1);
        return g;
    }

    private static HudRenderer.Bounds bounds(String id) { return HudRenderer.bounds().stream().filter(b -> b.id().equals(id)).findFirst().orElseThrow(); }

    private static GuiGraphicsExtractor.Drawn text(GuiGraphicsExtractor g, String value) {
        // Fails with the whole draw list, so a missing text shows what was drawn instead.
        return g.drawn.stream().filter(d -> d.kind().equals("text") && d.text().equals(value)).findFirst().orElseThrow(() -> new AssertionError(value + " not drawn: " + g.drawn));
    }

    @Test
    void drawsFpsAndCoordinatesWhereTheyAreConfigured() {
        GuiGraphicsExtractor g = frame();
        int w = g.guiWidth(), h = g.guiHeight();
        HudRenderer.Bounds fps = bounds("fps"), coordinates = bounds("coordinates");
        assertEquals(2, HudRenderer.bounds().size());
        // Example: with a GUI 320 wide, fps.x is round(80.0), which is 80.
        assertEquals(Math.round(w * .25), fps.x());
        assertEquals(Math.round(h * .5), fps.y());
        assertEquals(w, coordinates.x() + coordinates.w());
        assertEquals(0, coordinates.y());
        GuiGraphicsExtractor.Drawn label = text(g, mc.getFps() + " FPS");
        // The label is centred across the box and inset 3 from its top.
        assertEquals(fps.x() + (fps.w() - label.w()) / 2, label.x());
        assertEquals(fps.y() + 3, label.y());
        GuiGraphicsExtractor.Drawn position = text(g, "10, 64, -5");
        // The coordinates text is left-aligned with an inset of 3, and the dimension name follows
        // 9 lower, at y 12.
        assertEquals(coordinates.x() + 3, position.x());
        assertEquals(3, position.y());
        assertEquals(12, text(g, "Overworld").y());
    }

    @Test
    void theEditorMovesAModuleThroughItsBounds() {
        frame();
        HudRenderer.Bounds before = bounds("fps");
        HudEditor editor = new HudEditor();
        // Ctrl tapped alone switches to click selection, so the editor reads no held modifier keys.
        editor.key(GLFW.GLFW_KEY_LEFT_CONTROL, 0, "");
        editor.keyReleased(GLFW.GLFW_KEY_LEFT_CONTROL);
        // Clicks 5 inside the box, then drags by (30, 20); the module must move by that same
        // amount.
        assertTrue(editor.click(before.x() + 5, before.y() + 5, 0, id -> {}));
        assertTrue(editor.drag(before.x() + 35, before.y() + 25));
        editor.finishPointer();
        frame();
        HudRenderer.Bounds after = bounds("fps");
        assertEquals(before.x() + 30, after.x());
        assertEquals(before.y() + 20, after.y());
        assertEquals(before.w(), after.w());
        // Coordinates stay pinned to the right edge whatever fps does.
        assertEquals(bounds("coordinates").x() + bounds("coordinates").w(), mc.getWindow().getGuiScaledWidth());
    }

    @Test
    void hiddenGuiAndDisabledModulesLeaveNoBounds() {
        PixoClient.config().state("coordinates").enabled = false;
        frame();
        // Disabled coordinates leave no bounds, so only fps remains.
        assertEquals(1, HudRenderer.bounds().size());
        mc.options.hideGui = true;
        // The finally block restores hideGui, so later tests render normally even if frame()
        // throws.
        try { frame(); } finally { mc.options.hideGui = false; }
        assertTrue(HudRenderer.bounds().isEmpty());
    }
}
