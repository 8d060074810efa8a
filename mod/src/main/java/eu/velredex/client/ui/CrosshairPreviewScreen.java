/*
 * Draws the configured crosshair alone at the screen centre so it can be previewed, with a back
 * button that returns to the parent screen. Size, color and outline are read from the crosshair
 * state on every frame, so config changes show up at once.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.hud.HudRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CrosshairPreviewScreen extends Screen {
	private final Screen parent;

	public CrosshairPreviewScreen(Screen parent) {
		super(Component.literal("Crosshair preview"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The button and Escape both go through onClose, which returns to the parent screen.
		addRenderableWidget(new PixelButton(8, 8, 112, 20, "< Pixel Studio", false, this::onClose));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		ClientConfig config = PixoClient.config();
		// Integer division finds the centre, and the size is cast from its stored number to an
		// int.
		HudRenderer.pixelCrosshair(graphics, config.profile().pixels, width / 2, height / 2, (int) config.state("crosshair").number("size"), PixelStyle.color(config.state("crosshair").text("color")), config.state("crosshair").bool("outline"));
		// The super call draws the back button after the crosshair, so the button sits on top.
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(parent);
	}
}
