/*
 * Draws a saturation bar over the ten hunger icons and can preview what the held food would
 * restore. slot must be called for each icon before render, because draw reads the shared X and Y
 * arrays. Each icon covers two points of a 0 to 20 value, and portion turns that into a 0 to 1
 * share that is scaled to 9 pixels. Food gains appear as a pulsing clipped full-food sprite, and
 * saturation is painted pixel by pixel from the SPRITE mask.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;

public final class SaturationOverlay {
	/**
	 * Top-left corners of the ten icons, indexed 0 to 9. Any slot never registered stays at 0,0.
	 */
	private static final int[] X = new int[10];
	private static final int[] Y = new int[10];
	private static final AnimatedValue LEVEL = new AnimatedValue();
	private static Player lastPlayer;
	private static final String[] SPRITE = {
		"  GG     ",
		" G  G    ",
		"G    G   ",
		"G     G  ",
		" G    G  ",
		"  G   G  ",
		"   GGG GG",
		"      G G",
		"      GG "
	};

	/**
	 * Indices outside 0 to 9 are ignored rather than throwing.
	 */
	public static void slot(int index, int x, int y) {
		if (index >= 0 && index < 10) {
			X[index] = x;
			Y[index] = y;
		}
	}

	/**
	 * Each slot spans two points. For saturation 7.5 and slot 3, (7.5 - 6) / 2 = 0.75, which
	 * becomes 7 of 9 pixels. Slot 4 gives a negative result that is clamped to 0.
	 */
	public static float portion(float saturation, int slot) {
		return Math.max(0f, Math.min(1f, (saturation - (slot * 2f)) / 2f));
	}

	public static void render(GuiGraphicsExtractor g, Player player) {
		// Only the local client player is drawn.
		if (PixoClient.on("saturation") && player == Minecraft.getInstance().player) draw(g, player);
	}

	private static void draw(GuiGraphicsExtractor g, Player player) {
		boolean animate = MenuEffects.animated();
		// Saturation is clamped to 0 to 20 before smoothing. Animation is requested only when
		// effects are on and the player object is the same as last frame.
		float saturation = (float) LEVEL.update(Math.max(0f, Math.min(20f, PixoClient.saturation())), System.nanoTime(), animate && player == lastPlayer);
		lastPlayer = player;
		float potential = saturation;
		int hunger = player.getFoodData().getFoodLevel();
		int potentialHunger = hunger;
		// Pulse swings between 0.2 and 0.7 while animating, and stays fixed at 0.65 otherwise.
		float pulse = animate ? 0.45f + 0.25f * (float) Math.sin(System.nanoTime() / 1_000_000_000.0 * 4.5) : 0.65f;
		if (PixoClient.bool("saturation", "food")) {
			FoodProperties food = player.getMainHandItem().get(DataComponents.FOOD);
			// The off hand is checked only when the main-hand item has no food component.
			if (food == null) food = player.getOffhandItem().get(DataComponents.FOOD);
			if (food != null && player.canEat(food.canAlwaysEat())) {
				potentialHunger = Math.min(20, hunger + food.nutrition());
				// Potential saturation is also capped by the hunger level reached after eating.
				potential = Math.min(Math.min(20, player.getFoodData().getFoodLevel() + food.nutrition()), saturation + food.saturation());
			}
		}
		for (int i = 0; i < 10; i++) {
			// Pixel widths of the current and post-meal hunger within this icon.
			int filled = Math.round(portion(hunger, i) * 9f);
			int restored = Math.round(portion(potentialHunger, i) * 9f);
			if (restored > filled) {
				// Clipping to the columns between filled and restored means only the gained part
				// of the full-food sprite pulses.
				g.enableScissor(X[i] + filled, Y[i], X[i] + restored, Y[i] + 9);
				float old = UiOpacity.push(g, pulse);
				g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/food_full"), X[i], Y[i], 9, 9);
				UiOpacity.pop(g, old);
				g.disableScissor();
			}
			int solid = Math.round(portion(saturation, i) * 9f);
			int preview = Math.round(portion(potential, i) * 9f);
			// preview is at most 9, so x stays inside each 9-character SPRITE row. Only columns up
			// to the potential value are drawn.
			for (int y = 0; y < 9; y++) for (int x = 0; x < preview; x++) {
				char pixel = SPRITE[y].charAt(x);
				if (pixel != ' ') {
					// Columns already covered by current saturation are nearly opaque (0xef).
					// Preview-only columns use the pulse, for example 0.65 * 220 = 143.
					int alpha = x < solid ? 0xef : Math.round(pulse * 220f);
					// Rows 0 to 2, 3 to 5 and 6 to 8 get three descending shades.
					int rgb = y < 3 ? 0xffe55a : y < 6 ? 0xffc02a : 0xd99515;
					g.fill(X[i] + x, Y[i] + y, X[i] + x + 1, Y[i] + y + 1, (alpha << 24) | rgb);
				}
			}
		}
	}

	private SaturationOverlay() {}
}
