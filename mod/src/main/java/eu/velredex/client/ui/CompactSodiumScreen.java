/*
 * Shows another screen as a fixed 596 by 303 panel inside a scaled 600 by 340 window, with a
 * preset toggle button and a Reset button along the panel's bottom edge. Drawing scales and
 * translates by the ModalMetrics frame, then shifts by 2 and 35 before it draws the wrapped screen
 * and both buttons inside a scissor. localX and localY undo that same transform, so mouse events
 * reach the wrapped screen in its own panel coordinates. Key, character, tick and close events
 * pass straight through. After each preset action the buttons are rebuilt, so their selected and
 * enabled states follow PotatoPreset.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.performance.PotatoPreset;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class CompactSodiumScreen extends Screen {
	private final Screen content;
	/**
	 * Recomputed from the screen size in init and resize; localX and localY read it, so mouse
	 * handling needs one of those to have run first.
	 */
	private ModalMetrics frame;
	private FlatButtonWidget potato;
	private FlatButtonWidget reset;
	/**
	 * Null means no message is shown. A failed preset action sets a fixed text, the next
	 * successful one clears it, and it is drawn at y 264 just above the buttons.
	 */
	private String presetError;

	public CompactSodiumScreen(Screen content) {
		super(Component.literal("Renderer settings"));
		this.content = content;
	}

	@Override
	protected void init() {
		this.frame = ModalMetrics.of(this.width, this.height);
		// The wrapped screen is laid out at the inner panel size, not the full window, so it fits
		// the scissor area used when drawing.
		this.content.init(596, 303);
		this.initPresets();
	}

	private void initPresets() {
		int width = 65, height = 20;
		// 298 - 20 = 278, which leaves the buttons 5 units above the bottom of the 303-tall panel;
		// drawing uses the same 278 for the icon.
		int y = 298 - height;
		// A 20 by 20 square with an empty label at x 5, with the potato icon drawn over it each
		// frame. Reset starts at 10 + 20 = 30, leaving a 5-unit gap.
		this.potato = new FlatButtonWidget(new Dim2i(5, y, height, height), Component.empty(), () -> this.preset(false), true, false);
		this.reset = new FlatButtonWidget(new Dim2i(10 + height, y, width, height), Component.literal("Reset"), () -> this.preset(true), true, false);
		this.potato.setSelected(PotatoPreset.enabled());
		this.reset.setEnabled(PotatoPreset.canRestore());
	}

	private void preset(boolean restore) {
		try {
			// Options are applied before the preset changes the config and reloaded from their
			// bindings afterward, so the panel's controls show the values the preset wrote; the
			// resize then rebuilds the panel.
			ConfigManager.CONFIG.applyAllOptions();
			if (restore) PotatoPreset.restore(); else PotatoPreset.toggle();
			ConfigManager.CONFIG.resetAllOptionsFromBindings();
			this.content.resize(596, 303);
			this.presetError = null;
		} catch (Exception e) {
			this.presetError = "Could not save or restore Potato settings";
			PixoClient.LOG.warn(this.presetError, e);
		}
		// Runs after both success and failure, so the toggle's selection and Reset's enabled state
		// are always re-read from PotatoPreset.
		this.initPresets();
	}

	@Override
	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		this.frame = ModalMetrics.of(width, height);
		this.content.resize(596, 303);
		this.initPresets();
	}

	/**
	 * Inverse of the drawing transform: with scale 2 and left 10, mouse x 50 gives 50 / 2 - 10 - 2
	 * = 13 in panel units.
	 */
	private double localX(double x) {
		return x / frame.scale() - frame.left() - 2D;
	}

	private double localY(double y) {
		return y / frame.scale() - frame.top() - 35D;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Puts the wrapped screen back to the panel size if anything resized it in between.
		if (content.width != 596 || content.height != 303)
			content.resize(596, 303);
		graphics.nextStratum();
		// Dims the whole GUI with a translucent dark overlay before the window is drawn over it.
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x660B0710);
		graphics.pose().pushMatrix();
		graphics.pose().scale(frame.scale(), frame.scale());
		graphics.pose().translate(frame.left(), frame.top());
		graphics.nextStratum();
		UiTheme.window(graphics, 0, 0, 600, 340);
		PixelStyle.text(graphics, "Video Settings", 12, 13, PixelStyle.WHITE);
		// Moves below the title area; localX and localY subtract the same 2 and 35.
		graphics.pose().translate(2F, 35F);
		// Clips to the panel so its content cannot draw over the title or the window border.
		graphics.enableScissor(0, 0, 596, 303);
		this.content.extractRenderState(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		this.potato.extractRenderState(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		this.reset.extractRenderState(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		int controlY = 278;
		// (20 - 16) / 2 = 2 centres a 16-unit icon in the 20-unit button, which places it at 7,
		// 280.
		int iconX = 5 + (20 - 16) / 2;
		int iconY = controlY + (20 - 16) / 2;
		PixelIcons.draw(graphics, "potato", iconX, iconY, 2, 0xFFFFFFFF);
		if (!PotatoPreset.enabled()) PixelIcons.disabledSlash(graphics, iconX + 2, iconY + 13);
		if (presetError != null) PixelStyle.text(graphics, presetError, 5, 264, 0xFFFF7777);
		graphics.disableScissor();
		graphics.pose().popMatrix();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x(), mouseY = event.y();
		int button = event.button();
		MouseButtonEvent local = new MouseButtonEvent(localX(mouseX), localY(mouseY), event.buttonInfo());
		// The preset buttons get the click first, and the wrapped screen only receives it if
		// neither button used it.
		if (this.potato.mouseClicked(local, doubleClick) || this.reset.mouseClicked(local, doubleClick)) return true;
		return this.content.mouseClicked(new MouseButtonEvent(localX(mouseX), localY(mouseY), event.buttonInfo()), doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		double mouseX = event.x(), mouseY = event.y();
		int button = event.button();
		return this.content.mouseReleased(new MouseButtonEvent(localX(mouseX), localY(mouseY), event.buttonInfo()));
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		double mouseX = event.x(), mouseY = event.y();
		int button = event.button();
		// Drag deltas are divided by the scale as well, so they match panel units.
		return this.content.mouseDragged(new MouseButtonEvent(localX(mouseX), localY(mouseY), event.buttonInfo()), deltaX / frame.scale(), deltaY / frame.scale());
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// Only the position is translated; the scroll amounts pass through unscaled.
		return this.content.mouseScrolled(localX(mouseX), localY(mouseY), deltaX, deltaY);
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		this.content.mouseMoved(localX(mouseX), localY(mouseY));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key(), scan = event.scancode(), mods = event.modifiers();
		// Key events carry no position, so they are forwarded unchanged.
		return this.content.keyPressed(event);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		int key = event.key(), scan = event.scancode(), mods = event.modifiers();
		return this.content.keyReleased(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		return this.content.charTyped(event);
	}

	@Override
	public void tick() {
		this.content.tick();
	}

	@Override
	public boolean isPauseScreen() { return false; }

	/**
	 * Closing is delegated, so the wrapped screen decides what is shown next.
	 */
	@Override
	public void onClose() { this.content.onClose(); }

	@Override
	public void removed() { this.content.removed(); }
}
