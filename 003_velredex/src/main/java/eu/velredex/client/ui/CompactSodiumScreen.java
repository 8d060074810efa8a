/*
 * Wraps a second screen, `content`, in a scaled modal frame and adds a Potato preset toggle and a
 * Reset button beneath it. The frame comes from `ModalMetrics` for the current width and height.
 * `content` is always laid out at a fixed 596 by 303 size. Drawing scales and translates the pose,
 * then offsets by (2, 35), and `localX` and `localY` undo exactly those steps for incoming
 * coordinates. Mouse and scroll handlers map coordinates into that local space before forwarding
 * them. Key, char and lifecycle calls are passed to `content` unchanged.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.performance.PotatoPreset;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Fits Sodium to Pixo's modal regardless of the real window resolution. */
public final class CompactSodiumScreen extends class_437 {
	private final class_437 content;
	/**
	 * Stays null until `method_25426` or `method_25410` runs, and `localX` and `localY` read it,
	 * so both depend on one of those running first.
	 */
	private ModalMetrics frame;
	private FlatButtonWidget potato;
	private FlatButtonWidget reset;
	/**
	 * Null means the last preset action succeeded or none has run yet; otherwise the text is drawn
	 * above the buttons.
	 */
	private String presetError;

	public CompactSodiumScreen(class_437 content) {
		super(class_2561.method_43470("Renderer settings"));
		this.content = content;
	}

	@Override
	protected void method_25426() {
		this.frame = ModalMetrics.of(this.field_22789, this.field_22790);
		this.content.method_25423(596, 303);
		initPresets();
	}

	/**
	 * Rebuilds both buttons every time so the selected and enabled flags match the preset's
	 * current state. The potato button is a 20 by 20 square at (5, 278), since y is 298 - 20.
	 * Reset starts after it at x = 10 + 20 = 30 and is 65 wide.
	 */
	private void initPresets() {
		int width = 65;
		int height = 20;
		int y = 298 - height;

		this.potato = new FlatButtonWidget(new Dim2i(5, y, height, height), class_2561.method_43473(), () -> preset(false), true, false);
		this.reset = new FlatButtonWidget(new Dim2i(10 + height, y, width, height), class_2561.method_43470("Reset"), () -> preset(true), true, false);

		this.potato.setSelected(PotatoPreset.enabled());
		this.reset.setEnabled(PotatoPreset.canRestore());
	}

	/**
	 * Options are applied before the preset changes anything and reread afterwards, and then
	 * `content` is laid out again so it shows the new values. A failure anywhere keeps the error
	 * text and logs it. The buttons are rebuilt in both cases.
	 */
	private void preset(boolean restore) {
		try {
			ConfigManager.CONFIG.applyAllOptions();
			if (restore) PotatoPreset.restore();
			else PotatoPreset.toggle();
			ConfigManager.CONFIG.resetAllOptionsFromBindings();
			this.content.method_25410(596, 303);
			this.presetError = null;
		} catch (Exception e) {
			this.presetError = "Could not save or restore Potato settings";
			PixoClient.LOG.warn(this.presetError, e);
		}

		initPresets();
	}

	@Override
	public void method_25410(int width, int height) {
		this.field_22789 = width;
		this.field_22790 = height;
		this.frame = ModalMetrics.of(width, height);
		this.content.method_25410(596, 303);
		initPresets();
	}

	/**
	 * Inverse of the draw transform: divide by scale, subtract the frame origin, then the inner
	 * offset. With scale 2, left 40 and x 200, this gives 200 / 2 - 40 - 2 = 58.
	 */
	private double localX(double x) { return x / this.frame.scale() - this.frame.left() - 2.0D; }
	private double localY(double y) { return y / this.frame.scale() - this.frame.top() - 35.0D; }

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		// Re-lays out `content` whenever its size has drifted from 596 by 303, so the clip area
		// below always matches it.
		if (this.content.field_22789 != 596 || this.content.field_22790 != 303) this.content.method_25410(596, 303);
		var pose = graphics.method_51448();
		graphics.method_71048();
		// The translucent fill covers the whole unscaled area before the pose is changed.
		graphics.method_25294(0, 0, graphics.method_51421(), graphics.method_51443(), 0x660B0710);
		pose.pushMatrix();
		// Scale comes before translate, so `left` and `top` are in scaled units; that is why
		// `localX` divides first and subtracts afterwards.
		pose.scale(this.frame.scale(), this.frame.scale());
		pose.translate(this.frame.left(), this.frame.top());
		graphics.method_71048();

		UiTheme.window(graphics, 0, 0, 600, 340);
		PixelStyle.text(graphics, "Video Settings", 12, 13, PixelStyle.WHITE);
		// This offset must stay equal to the 2 and 35 subtracted in `localX` and `localY`, or
		// clicks land away from what is drawn.
		pose.translate(2.0F, 35.0F);
		// Bounded to the 596 by 303 content area and closed by the matching call just before the
		// pose is popped.
		graphics.method_44379(0, 0, 596, 303);
		this.content.method_25394(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		this.potato.method_25394(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		this.reset.method_25394(graphics, (int) localX(mouseX), (int) localY(mouseY), delta);
		int iconY = 278;
		int size = 20;
		int iconSize = 16;
		// Centers the 16-pixel icon in the 20-pixel button: 5 + (20 - 16) / 2 = 7, and 278 + 2 =
		// 280.
		int iconX = 5 + (size - iconSize) / 2;
		int iconTopY = iconY + (size - iconSize) / 2;
		PixelIcons.draw(graphics, "potato", iconX, iconTopY, 2, 0xFFFFFFFF);
		if (!PotatoPreset.enabled()) PixelIcons.disabledSlash(graphics, iconX + 2, iconTopY + 13);
		if (this.presetError != null) PixelStyle.text(graphics, this.presetError, 5, 264, 0xFFFF7777);

		graphics.method_44380();
		pose.popMatrix();
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		double mouseX = event.comp_4798();
		double mouseY = event.comp_4799();
		event.method_74245();
		class_11909 local = new class_11909(localX(mouseX), localY(mouseY), event.comp_4800());

		// The buttons get the click first and short-circuit, so `content` never sees a click that
		// either button takes.
		if (this.potato.method_25402(local, doubleClick) || this.reset.method_25402(local, doubleClick)) return true;

		return this.content.method_25402(new class_11909(localX(mouseX), localY(mouseY), event.comp_4800()), doubleClick);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		double mouseX = event.comp_4798();
		double mouseY = event.comp_4799();
		event.method_74245();

		return this.content.method_25406(new class_11909(localX(mouseX), localY(mouseY), event.comp_4800()));
	}

	@Override
	public boolean method_25403(class_11909 event, double offsetX, double offsetY) {
		double mouseX = event.comp_4798();
		double mouseY = event.comp_4799();
		event.method_74245();

		// Drag offsets are differences, so the translation cancels out and only the scale is
		// divided away.
		return this.content.method_25403(new class_11909(localX(mouseX), localY(mouseY), event.comp_4800()), offsetX / this.frame.scale(), offsetY / this.frame.scale());
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Only the position is mapped; the scroll amounts pass through unscaled.
		return this.content.method_25401(localX(mouseX), localY(mouseY), scrollX, scrollY);
	}

	@Override
	public void method_16014(double mouseX, double mouseY) {
		this.content.method_16014(localX(mouseX), localY(mouseY));
	}

	@Override
	public boolean method_25404(class_11908 event) {
		event.comp_4795(); event.comp_4796(); event.comp_4797();
		return this.content.method_25404(event);
	}

	@Override
	public boolean method_16803(class_11908 event) {
		event.comp_4795(); event.comp_4796(); event.comp_4797();
		return this.content.method_16803(event);
	}

	@Override
	public boolean method_25400(class_11905 event) {
		return this.content.method_25400(event);
	}

	@Override
	public void method_25393() {
		this.content.method_25393();
	}

	@Override
	public void method_25432() {
		this.content.method_25432();
	}

	@Override
	public void method_25419() {
		this.content.method_25419();
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
