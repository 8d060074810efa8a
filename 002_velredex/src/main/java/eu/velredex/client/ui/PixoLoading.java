/*
 * Draws the startup loading overlay: a progress bar and wordmark over the menu backdrop, which
 * then fade to reveal the current screen before the overlay removes itself. register() must run
 * first so the wordmark texture exists. render() runs each frame with the reported progress and
 * the time loading finished (negative while still loading); the instance keeps the displayed
 * progress and last frame time between calls. LoadingAnimation supplies the reveal amount and
 * decides when the overlay is cleared.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Startup loading overlay: progress bar and wordmark that fade out to reveal the current screen. */
public final class PixoLoading {
	private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velredex", "startup_wordmark");
	/**
	 * completionProgress holds the bar value at the first finished frame, the start of the final
	 * sweep to full.
	 */
	private float progress, completionProgress;
	private boolean completing;
	/**
	 * Millisecond time of the previous frame; 0 before the first.
	 */
	private long previous;

	public static void register(TextureManager manager) {
		MenuBackdrop.registerClassic(manager);
		try (InputStream input = PixoLoading.class.getResourceAsStream("/assets/velredex/textures/wordmark.png")) {
			// A missing resource becomes an IllegalStateException, so startup fails instead of
			// running without the wordmark.
			if (input == null) throw new IOException("Missing Velredex wordmark");
			manager.register(LOGO, new DynamicTexture(() -> "Velredex startup wordmark", NativeImage.read(input)));
		} catch (IOException e) {
			throw new IllegalStateException("Could not load Velredex startup artwork", e);
		}
	}

	public static boolean animated() {
		ClientConfig config = PixoClient.config();
		// With no config loaded yet the animation is on; otherwise both profile flags must be set.
		return config == null || (config.profile().animations && config.profile().startupAnimation);
	}

	public void render(GuiGraphicsExtractor g, float reported, long finishedAt, float tick) {
		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		long elapsed = finishedAt < 0 ? -1 : now - finishedAt;
		boolean animate = animated();
		float reveal = LoadingAnimation.reveal(elapsed, animate);
		// Frame time in seconds, 0 on the first frame and capped at 0.1 so a stall does not make
		// the bar jump.
		double delta = previous == 0 ? 0 : Math.min(.1, (now - previous) / 1000D);
		previous = now;

		if (mc.level == null) g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF080610);
		if (elapsed >= 0) {
			if (!completing) {
				completing = true;
				completionProgress = progress;
				UiSounds.ready();
			}
			// After finishing, the bar sweeps from completionProgress to 1 over 100 ms; e.g. from
			// 0.6, at 50 ms it shows 0.8.
			progress = animate ? completionProgress + (1 - completionProgress) * Math.min(1, elapsed / 100F) : 1;
		} else {
			// The target is clamped to 0–1 and never below the current value, so the bar never
			// moves back; it eases toward it at rate 12 per second, e.g. a 0.05 s frame closes
			// about 45% of the gap.
			float target = Math.max(progress, Math.max(0, Math.min(1, reported)));
			progress = animate ? progress + (target - progress) * (float) (1 - Math.exp(-delta * 12)) : target;
		}

		// The real screen is drawn beneath at the reveal opacity; until it starts showing, only
		// deferred subtitles are drawn.
		if (reveal > 0 && mc.gui.screen() != null) {
			float old = UiOpacity.push(g, reveal);
			mc.gui.screen().extractRenderStateWithTooltipAndSubtitles(g, 0, 0, tick);
			UiOpacity.pop(g, old);
		} else {
			mc.gui.hud.extractDeferredSubtitles();
		}

		g.nextStratum();
		// Everything after this is laid out in the backdrop's scaled coordinate space.
		float scale = MenuBackdrop.scale(g.guiWidth(), g.guiHeight());
		int width = (int) (g.guiWidth() / scale), height = (int) (g.guiHeight() / scale);
		var pose = g.pose();
		pose.pushMatrix();
		pose.scale(scale, scale);
		float old = UiOpacity.push(g, 1 - reveal);
		MenuBackdrop.render(g, width, height, MenuBackdrop.time());
		UiOpacity.pop(g, old);
		// The bar fades three times faster than the logo and is gone once reveal reaches one
		// third.
		old = UiOpacity.push(g, Math.max(0, 1 - reveal * 3));
		int x = width / 2 - 91, y = height / 2 + 42;
		if (UiTheme.classic()) {
			PixelStyle.box(g, x - 10, y, 204, 11, 0xFF202024, 0xFF101014);
			// Classic style fills up to 20 segments 10 apart; progress 0.5 fills 10.
			int filled = Math.min(20, (int) (Math.max(0, progress) * 20));
			for (int i = 0; i < filled; i++) g.fill(x - 8 + i * 10, y + 2, x + 1 + i * 10, y + 9, 0xFF943BE8);
		} else {
			PixelStyle.box(g, x - 2, y - 2, 186, 12, 0xFF100A19, PixelStyle.LINE);
			// Modern style fills up to 180 units, with a light line along the top edge.
			int filled = Math.round(180 * progress);
			if (filled > 0) {
				g.fillGradient(x + 1, y + 1, x + 1 + filled, y + 7, PixelStyle.YELLOW, PixelStyle.GOLD);
				g.fill(x + 1, y + 1, x + 1 + filled, y + 2, 0xFFFBF8FF);
			}
		}
		UiOpacity.pop(g, old);
		float logoOpacity = 1 - reveal;
		int logoY = height / 2 - 50;
		int logoWidth = 210;
		old = UiOpacity.push(g, logoOpacity);
		// The logo is drawn 210 wide from the full 283×75 texture, with its height from Branding.
		g.blit(RenderPipelines.GUI_TEXTURED, LOGO, width / 2 - logoWidth / 2, logoY, 0.0F, 0.0F, logoWidth, Branding.wordmarkHeight(logoWidth), 283, 75, 283, 75);
		UiOpacity.pop(g, old);
		pose.popMatrix();

		// Removes this overlay once LoadingAnimation reports the reveal is over.
		if (LoadingAnimation.finished(elapsed, animate)) mc.gui.setOverlay(null);
	}

}
