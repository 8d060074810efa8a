/*
 * Turns a '+'-joined effect list into a bit mask and maps each mask and character position to a
 * font id in the velredex namespace. Text styled with such an id is drawn through wrappers that
 * add the effects. source parses that id back and builds a class_11603 that takes its results from
 * the source FontGlyphAccess returns for class_11719.field_61972, then wraps each result. Each
 * wrapper fades colours at draw time and, for geometric effects, returns an Instance that draws
 * offset layers plus the main result under one animated transform. Static maps cache masks, font
 * ids and sources, and each is cleared whole once it passes a size limit.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.mixin.FontGlyphAccess;
import eu.velredex.client.ui.TextCache;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_11767;
import net.minecraft.class_11768;
import net.minecraft.class_1921;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_379;
import net.minecraft.class_4588;
import net.minecraft.class_5819;

import org.joml.Matrix4f;

/** Font provider for animated name glyphs; normal text still uses Minecraft's fonts. */
public final class NameEffectGlyph {
	private static final class_2960 ATLAS = class_2960.method_60655("velredex", "name_effects");
	private static final Map<String, class_11603> SOURCES = new HashMap<>();
	/**
	 * BITS gives each entry of NameStyle.EFFECTS from index 1 on the bit 1 << index; MASKS
	 * memoizes mask() results by the exact input string.
	 */
	private static final Map<String, Integer> BITS = new HashMap<>(), MASKS = new HashMap<>();
	private static final Map<Integer, class_11719> FONTS = new HashMap<>();
	private static final int[][] OFFSETS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	/**
	 * GEOMETRY collects the effects that need a transform or extra layers; wrap returns the plain
	 * draw result when none of them is set.
	 */
	private static final int GEOMETRY;

	static {
		// Index 0 is skipped, so that entry adds no bit and a mask built only from it is 0.
		for (int i = 1; i < NameStyle.EFFECTS.length; i++) BITS.put(NameStyle.EFFECTS[i], 1 << i);
		GEOMETRY = mask("Shaking+Waving+Iterating+Flipping+Skewing+Growing+Glowing+Outline+Chromatic");
	}

	public static int mask(String effects) {
		Integer cached = MASKS.get(effects);
		if (cached != null) return cached;
		int result = 0;
		// Unknown names add 0, so if "Waving" sat at EFFECTS[3], mask("Waving+Typo") would be 8.
		for (String effect : effects.split("\\+")) result |= BITS.getOrDefault(effect, 0);
		if (MASKS.size() > 128) MASKS.clear();
		MASKS.put(effects, result);
		return result;
	}

	private static boolean has(int mask, String effect) { return (mask & BITS.getOrDefault(effect, 0)) != 0; }

	/**
	 * Position is clamped to 0..63 to fit the key's low 6 bits: mask 8 with index 70 gives
	 * position 63, key 8 << 6 | 63 = 575 and id path "8_63", with the mask written in hex.
	 */
	public static class_11719 font(int mask, int index) {
		int position = Math.clamp(index, 0, 63);
		int key = mask << 6 | position;
		class_11719 old = FONTS.get(key);
		if (old != null) return old;
		if (FONTS.size() > 512) FONTS.clear();
		var value = new class_11719.class_11720(ATLAS, class_2960.method_60655("velredex", Integer.toHexString(mask) + "_" + position));
		FONTS.put(key, value);
		return value;
	}

	/**
	 * Returns null for any id that font() did not mint, and otherwise decodes a path such as
	 * "8_63" back into mask 8 and position 63.
	 */
	public static class_11603 source(class_11719.class_11720 font) {
		if (!font.comp_4588().equals(ATLAS) || !font.comp_4589().method_12836().equals("velredex")) return null;
		String key = font.comp_4589().method_12832();
		class_11603 cached = SOURCES.get(key);
		if (cached != null) return cached;
		// The path is checked against the pattern before parsing, so Integer.parseInt never sees a
		// malformed path; clearing happens before computeIfAbsent, so the new entry survives.
		if (!key.matches("[0-9a-f]{1,5}_[0-9]{1,2}")) return null;
		if (SOURCES.size() > 512) SOURCES.clear();
		return SOURCES.computeIfAbsent(key, id -> {
			String[] parts = id.split("_");
			int effects = Integer.parseInt(parts[0], 16), index = Integer.parseInt(parts[1]);
			return new class_11603() {
				private class_11603 base;
				private long generation = -1;
				private final Map<class_11768, class_11768> glyphs = new IdentityHashMap<>();

				// Fetches the source again whenever TextCache.generation() changes, and drops
				// every cached wrapper because those wrap results from the old source; the
				// starting generation of -1 forces a load on first use.
				private class_11603 base() {
					long next = TextCache.generation();
					if (base == null || generation != next) {
						generation = next;
						base = ((FontGlyphAccess) class_310.method_1551().field_1772).pixo$source(class_11719.field_61972);
						glyphs.clear();
					}
					return base;
				}
				public class_11768 method_72736(int codePoint) {
					// Wrappers are memoized by the identity of the base result, so repeated
					// lookups of one code point reuse a single wrapper.
					class_11768 source = base().method_72736(codePoint), old = glyphs.get(source);
					if (old != null) return old;
					if (glyphs.size() > 128) glyphs.clear();
					class_11768 value = wrap(source, effects, index);
					glyphs.put(source, value);
					return value;
				}
				public class_11768 method_72737(class_5819 random, int width) { return wrap(base().method_72737(random, width), effects, index); }
			};
		});
	}

	private static class_11768 wrap(class_11768 base, int mask, int index) {
		return new class_11768() {
			public class_379 method_73398() { return base.method_73398(); }
			public class_11767.class_12238 method_73399(float x, float y, int color, int shadow, class_2583 style, float bold, float shadowOffset) {
				// phase lags half a radian per character position, so waving, skewing and growing
				// travel along the name.
				double t = System.nanoTime() / 1_000_000_000.0, phase = t * 3 - index * 0.5;
				if (has(mask, "Fade")) {
					// The alpha factor swings between 0.4 and 1.0: at 0.4, an opaque alpha of 255
					// becomes 102. The shadow fades by the same factor.
					float alpha = (float) (0.4 + 0.6 * (0.5 + 0.5 * Math.sin(t * 2)));
					color = color & 0xffffff | Math.round((color >>> 24) * alpha) << 24;
					shadow = shadow & 0xffffff | Math.round((shadow >>> 24) * alpha) << 24;
				}
				var main = base.method_73399(x, y, color, shadow, style, bold, shadowOffset);
				if (main == null) return null;
				if ((mask & GEOMETRY) == 0) return main;

				float dx = 0, dy = 0, sx = 1, sy = 1, shear = 0, rotation = 0;
				if (has(mask, "Shaking")) { dx += (float) Math.sin(t * 31 + index * 7) * 0.5f; dy += (float) Math.cos(t * 37 + index * 11) * 0.5f; }
				if (has(mask, "Waving")) dy += (float) Math.sin(phase) * 1.25f;
				if (has(mask, "Iterating")) dy -= (float) Math.pow(0.5 + 0.5 * Math.sin(phase), 12) * 0.6f;
				if (has(mask, "Flipping")) rotation = (float) (Math.sin(t * 2 - index * 0.35) * Math.PI);
				if (has(mask, "Skewing")) shear = (float) Math.sin(phase) * 0.2f;
				if (has(mask, "Growing")) {
					float size = 1 + (float) Math.sin(phase) * 0.12f;
					sx *= size; sy *= size;
				}
				// The pivot is the horizontal centre of the character, half its advance for the
				// style's bold flag, and 4 units below y.
				float cx = x + base.method_73398().method_16798(style.method_10984()) / 2f, cy = y + 4;
				// Applied to a point, this moves the pivot to the origin, then shears, scales and
				// rotates, and finally moves it to the pivot plus the shake or wave offset.
				var local = new Matrix4f().translation(cx + dx, cy + dy, 0).rotateZ(rotation).scale(sx, sy, 1)
					.mul(new Matrix4f().m10(shear)).translate(-cx, -cy, 0);

				// One slot goes to main, four each to glow and outline, and two to chromatic. n
				// fills them in that order and main goes last, so it is drawn over the extra
				// layers.
				var layers = new class_11767.class_12238[1 + (has(mask, "Glowing") ? 4 : 0) + (has(mask, "Outline") ? 4 : 0) + (has(mask, "Chromatic") ? 2 : 0)];
				int n = 0, alpha = color & 0xff000000;
				// Glow copies carry 0.28 of the colour's alpha, so 255 becomes 71, and they have
				// no shadow.
				if (has(mask, "Glowing"))
					for (int[] d : OFFSETS) layers[n++] = base.method_73399(x + d[0] * 0.7f, y + d[1] * 0.7f, color & 0xffffff | Math.round((color >>> 24) * 0.28f) << 24, 0, style, bold, 0);
				if (has(mask, "Outline"))
					for (int[] d : OFFSETS) layers[n++] = base.method_73399(x + d[0] * 0.65f, y + d[1] * 0.65f, alpha | 0x181020, 0, style, bold, 0);
				if (has(mask, "Chromatic")) {
					layers[n++] = base.method_73399(x - 0.7f, y, alpha | 0xfa629b, 0, style, bold, 0);
					layers[n++] = base.method_73399(x + 0.7f, y, alpha | 0x60ebff, 0, style, bold, 0);
				}
				layers[n] = main;
				return new Instance(main, layers, local);
			}
		};
	}

	private record Instance(class_11767.class_12238 main, class_11767.class_12238[] layers, Matrix4f local) implements class_11767.class_12238 {
		public class_2583 comp_3317() { return main.comp_3317(); }
		/**
		 * Each bound is pushed 3 units outward on its own side, widening the area reported for the
		 * moved layers.
		 */
		public float method_71829() { return main.method_71829() - 3f; }
		public float method_71831() { return main.method_71831() + 3f; }
		public float method_71830() { return main.method_71830() - 3f; }
		public float method_71832() { return main.method_71832() + 3f; }
		public float method_75818() { return main.method_75818(); }
		public float method_75820() { return main.method_75820(); }
		public class_1921 method_73401(class_327.class_6415 mode) { return main.method_73401(mode); }
		public RenderPipeline method_73400() { return main.method_73400(); }
		public GpuTextureView comp_4629() { return main.comp_4629(); }
		public void method_73403(Matrix4f matrix, class_4588 consumer, int light, boolean outline) {
			// The incoming matrix is copied, so the caller's matrix stays unchanged while every
			// layer shares the combined transform.
			var transform = new Matrix4f(matrix).mul(local);
			for (var layer : layers) layer.method_73403(transform, consumer, light, outline);
		}
	}

	private NameEffectGlyph() {}
}
