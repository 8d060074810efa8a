/*
 * Renders another screen at a fixed 596 by 303 logical size inside a 600 by 340 window that
 * ModalMetrics scales and places, with the Potato and Reset preset buttons drawn in the same
 * content space. Drawing applies the scale, then the frame offset, then a (2, 35) content origin;
 * localX and localY undo these steps in reverse, so mouse events reach the content and buttons in
 * content coordinates. Keys, characters, ticks, closing and removal pass straight to the content
 * screen. The preset buttons are rebuilt after init, resize and every preset action, so their
 * selected and enabled states follow PotatoPreset.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.performance.PotatoPreset;
import eu.velredex.fabric.SdlInput;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Hosts Sodium's renderer settings screen inside the shared Velredex modal frame, mapping
 * input coordinates into the framed content area and adding the Potato preset buttons.
 */
public final class CompactSodiumScreen extends Screen {
    private final Screen content;
    /**
     * Recomputed on init and resize; its scale, left and top drive both rendering and input
     * mapping.
     */
    private ModalMetrics frame;
    private FlatButtonWidget potato;
    private FlatButtonWidget reset;
    /**
     * Null means no error; set when a preset action throws and cleared by the next successful one.
     */
    private String presetError;

    public CompactSodiumScreen(Screen content) {
        super(Component.literal("Renderer settings"));
        this.content = content;
    }

    @Override
    protected void init() {
        frame = ModalMetrics.of(width, height);
        // The content always gets 596 by 303 whatever the window size; only the frame's scale
        // adapts.
        content.init(596, 303);
        initPresets();
    }

    private void initPresets() {
        // The local width and height shadow the screen fields; bottom is 278, so a 20 by 20
        // icon-only potato button sits at (5, 278) and the 65-wide Reset button at x 30.
        int width = 65, height = 20, bottom = 298 - height;
        potato = new FlatButtonWidget(new Dim2i(5, bottom, height, height), Component.empty(), () -> preset(false), true, false);
        reset = new FlatButtonWidget(new Dim2i(10 + height, bottom, width, height), Component.literal("Reset"), () -> preset(true), true, false);
        potato.setSelected(PotatoPreset.enabled());
        reset.setEnabled(PotatoPreset.canRestore());
    }

    private void preset(boolean restore) {
        try {
            // Sodium's options are applied before the preset changes and reset from their bindings
            // after, then the content is resized at the fixed size to rebuild its widgets.
            ConfigManager.CONFIG.applyAllOptions();
            if (restore) PotatoPreset.restore(); else PotatoPreset.toggle();
            ConfigManager.CONFIG.resetAllOptionsFromBindings();
            content.resize(596, 303);
            presetError = null;
        } catch (Exception exception) {
            presetError = "Could not save or restore Potato settings";
            PixoClient.LOG.warn(presetError, exception);
        }
        // Rebuilt whether or not the preset succeeded, so the buttons show PotatoPreset's current
        // state.
        initPresets();
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        frame = ModalMetrics.of(width, height);
        content.resize(596, 303);
        initPresets();
    }

    /**
     * Screen to content coordinates: divide by the scale, then subtract the frame offset and the
     * 2-unit border; with scale 2, left 10 and x 100 the result is 38.
     */
    private double localX(double x) { return x / frame.scale() - frame.left() - 2.0; }
    /**
     * Also subtracts the 35-unit title strip above the content.
     */
    private double localY(double y) { return y / frame.scale() - frame.top() - 35.0; }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Restores the fixed size if anything resized the content in the meantime.
        if (content.width != 596 || content.height != 303) {
            content.resize(596, 303);
        }
        g.nextStratum();
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x660B0710);
        g.pose().pushMatrix();
        // Scale then translate, so the frame offset is in scaled units, matching localX, which
        // divides before it subtracts.
        g.pose().scale(frame.scale(), frame.scale());
        g.pose().translate(frame.left(), frame.top());
        g.nextStratum();
        // 600 by 340 is the 596 by 303 content plus the 2-unit borders and the 35-unit title
        // strip.
        UiTheme.window(g, 0, 0, 600, 340);
        PixelStyle.text(g, "Video Settings", 12, 13, PixelStyle.WHITE);
        g.pose().translate(2.0F, 35.0F);
        g.enableScissor(0, 0, 596, 303);
        content.extractRenderState(g, (int) localX(mouseX), (int) localY(mouseY), partialTick);
        potato.extractRenderState(g, (int) localX(mouseX), (int) localY(mouseY), partialTick);
        reset.extractRenderState(g, (int) localX(mouseX), (int) localY(mouseY), partialTick);
        int bottom = 278, size = 20;
        // Centres the 16-unit icon in the 20-unit potato button: (20 - 16) / 2 = 2 gives (7, 280);
        // a slash is drawn over it while the preset is off.
        int x = 5 + (size - 16) / 2, y = bottom + (size - 16) / 2;
        PixelIcons.draw(g, "potato", x, y, 2, -1);
        if (!PotatoPreset.enabled()) PixelIcons.disabledSlash(g, x + 2, y + 13);
        // Error text sits at y 264, just above the preset buttons.
        if (presetError != null) PixelStyle.text(g, presetError, 5, 264, 0xFFFF7777);
        g.disableScissor();
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x();
        double y = event.y();
        SdlInput.legacyMouse(event.button());
        MouseButtonEvent local = new MouseButtonEvent(localX(x), localY(y), event.buttonInfo());
        // The preset buttons get the click first; the content sees it only if neither one takes
        // it.
        if (potato.mouseClicked(local, doubleClick) || reset.mouseClicked(local, doubleClick)) return true;
        return content.mouseClicked(new MouseButtonEvent(localX(x), localY(y), event.buttonInfo()), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x();
        double y = event.y();
        SdlInput.legacyMouse(event.button());
        return content.mouseReleased(new MouseButtonEvent(localX(x), localY(y), event.buttonInfo()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        double x = event.x();
        double y = event.y();
        SdlInput.legacyMouse(event.button());
        // Drag deltas are divided by the scale so distances are in content units as well.
        return content.mouseDragged(new MouseButtonEvent(localX(x), localY(y), event.buttonInfo()), deltaX / frame.scale(), deltaY / frame.scale());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the position is mapped; scroll amounts pass through unchanged.
        return content.mouseScrolled(localX(mouseX), localY(mouseY), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        content.mouseMoved(localX(mouseX), localY(mouseY));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        event.key();
        event.keycode();
        event.modifiers();
        return content.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        event.key();
        event.keycode();
        event.modifiers();
        return content.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return content.charTyped(event);
    }

    @Override
    public void tick() { content.tick(); }

    @Override
    public void onClose() {
        // Closing is left to the content screen, so it decides which screen comes next.
        content.onClose();
    }

    @Override
    public void removed() { content.removed(); }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
