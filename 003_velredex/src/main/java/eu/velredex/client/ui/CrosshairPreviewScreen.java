/*
 * Draws a live crosshair centered on the screen, then lets the superclass draw the single back
 * button. Size, color, outline and the profile's pixel grid are read from the client config on
 * every frame. This means edits made elsewhere show up on the next frame, and closing the screen
 * returns to the parent.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.hud.HudRenderer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Live crosshair preview shown beside the crosshair controls. */
public final class CrosshairPreviewScreen extends class_437 {
	private final class_437 parent;

	public CrosshairPreviewScreen(class_437 parent) {
		super(class_2561.method_43470("Crosshair preview"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The button at (8, 8), 112 by 20, calls `method_25419`, which switches back to the
		// parent.
		method_37063(new PixelButton(8, 8, 112, 20, "< Pixel Studio", false, this::method_25419));
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
		ClientConfig config = PixoClient.config();
		// The center uses integer halves, so a width of 855 gives x 427. The crosshair is drawn
		// before `super`, so the button appears on top of it.
		HudRenderer.pixelCrosshair(g, config.profile().pixels, this.field_22789 / 2, this.field_22790 / 2, (int) config.state("crosshair").number("size"), PixelStyle.color(config.state("crosshair").text("color")), config.state("crosshair").bool("outline"));
		super.method_25394(g, mouseX, mouseY, delta);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25419() {
		this.field_22787.method_1507(this.parent);
	}
}
