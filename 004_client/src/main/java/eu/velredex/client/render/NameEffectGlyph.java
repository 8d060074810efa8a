/*
 * Applies animated name effects to each character of the default font. font() packs an effect
 * bitmask and a character index into an atlas-sprite font description. source() recognises such
 * descriptions, parses them back and returns a GlyphSource that delegates to the default font and
 * wraps every glyph it yields. Each wrapped glyph computes, from wall-clock time and its index, a
 * fade, a local transform and extra glow, outline or chromatic copies. These come back as an
 * Instance that renders all layers under one matrix. Each lookup table is a plain map kept small
 * by clearing it once it grows past a fixed size.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import eu.velredex.client.mixin.FontGlyphAccess;
import eu.velredex.client.ui.TextCache;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Animates text glyphs of the default font per character.
 *
 * Effects and character index are encoded in an atlas sprite font id; glyphs from
 * such a font are wrapped so each letter is transformed and layered independently.
 */
public final class NameEffectGlyph {
    private static final Identifier ATLAS = Identifier.fromNamespaceAndPath("velredex", "name_effects");
    private static final Map<String, GlyphSource> SOURCES = new HashMap<>();
    /**
     * Effect i of NameStyle.EFFECTS maps to bit 1 << i; the entry at index 0 gets no bit.
     */
    private static final Map<String, Integer> BITS = new HashMap<>();
    private static final Map<String, Integer> MASKS = new HashMap<>();
    private static final Map<Integer, FontDescription> FONTS = new HashMap<>();
    private static final int[][] OFFSETS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * Effects that need a transform or extra layers; a mask with only Fade skips that work.
     */
    private static final int GEOMETRY;

    static {
        for (int i = 1; i < NameStyle.EFFECTS.length; i++) BITS.put(NameStyle.EFFECTS[i], 1 << i);
        GEOMETRY = mask("Shaking+Waving+Iterating+Flipping+Skewing+Growing+Glowing+Outline+Chromatic");
    }

    /**
     * Splits on '+' and ORs the bits together. Unknown names add nothing, so "Waving+Typo" gives
     * the same mask as "Waving".
     */
    public static int mask(String spec) {
        Integer cached = MASKS.get(spec);
        if (cached != null) return cached;
        int value = 0;
        for (String effect : spec.split("\\+"))
            value |= BITS.getOrDefault(effect, 0);
        // The cache is cleared wholesale rather than evicted entry by entry, which keeps it
        // bounded.
        if (MASKS.size() > 128) MASKS.clear();
        MASKS.put(spec, value);
        return value;
    }

    private static boolean has(int mask, String effect) {
        return (mask & BITS.getOrDefault(effect, 0)) != 0;
    }

    /**
     * Characters past 63 share index 63, and the key packs the mask above six index bits. For
     * example, mask 0x24 with character 70 gives key 0x93F and sprite "24_63".
     */
    public static FontDescription font(int mask, int character) {
        int index = Math.clamp(character, 0, 63);
        int key = mask << 6 | index;
        FontDescription cached = FONTS.get(key);
        if (cached != null) return cached;
        if (FONTS.size() > 512) FONTS.clear();
        // Hex is short and deterministic, while glyph indices remain two decimal digits.
        FontDescription font = new FontDescription.AtlasSprite(
            ATLAS,
            Identifier.fromNamespaceAndPath("velredex", Integer.toHexString(mask) + "_" + index)
        );
        FONTS.put(key, font);
        return font;
    }

    /**
     * Returns null for anything outside this encoding: a different atlas, a different namespace,
     * or a path that does not match the pattern.
     */
    public static GlyphSource source(FontDescription.AtlasSprite atlas) {
        if (!atlas.atlasId().equals(ATLAS)
            || !atlas.spriteId().getNamespace().equals("velredex")) return null;
        String path = atlas.spriteId().getPath();
        GlyphSource cached = SOURCES.get(path);
        if (cached != null) return cached;
        // Accepts one to five hex digits, an underscore, and one or two decimal digits, so the
        // parsing below cannot throw; "24_63" yields mask 36 and index 63.
        if (!path.matches("[0-9a-f]{1,5}_[0-9]{1,2}")) return null;

        if (SOURCES.size() > 512) SOURCES.clear();
        return SOURCES.computeIfAbsent(path, key -> {
            String[] parts = key.split("_");
            int mask = Integer.parseInt(parts[0], 16);
            int index = Integer.parseInt(parts[1]);
            return new GlyphSource() {
                // The selected source and the glyph cache follow TextCache.generation. When the
                // generation changes, the default font source is fetched again and wrappers of the
                // old glyphs are dropped.
                private GlyphSource selected;
                private long generation = -1L;
                // Keyed by the identity of the inner glyph.
                private final Map<BakedGlyph, BakedGlyph> glyphs = new IdentityHashMap<>();

                private GlyphSource base() {
                    long current = TextCache.generation();
                    if (selected == null || generation != current) {
                        generation = current;
                        selected = ((FontGlyphAccess)Minecraft.getInstance().font).pixo$source(FontDescription.DEFAULT);
                        glyphs.clear();
                    }
                    return selected;
                }

                @Override
                public BakedGlyph getGlyph(int codePoint) {
                    BakedGlyph inner = base().getGlyph(codePoint);
                    BakedGlyph cached = glyphs.get(inner);
                    if (cached != null) return cached;
                    if (glyphs.size() > 128) glyphs.clear();
                    BakedGlyph wrapped = wrap(inner, mask, index);
                    glyphs.put(inner, wrapped);
                    return wrapped;
                }

                @Override
                public BakedGlyph getRandomGlyph(RandomSource random, int style) {
                    return wrap(base().getRandomGlyph(random, style), mask, index);
                }
            };
        });
    }

    private static BakedGlyph wrap(BakedGlyph inner, int mask, int index) {
        return new BakedGlyph() {
            @Override
            public GlyphInfo info() {
                return inner.info();
            }

            @Override
            public TextRenderable.Styled createGlyph(
                float x,
                float y,
                int argb,
                int shadow,
                Style style,
                float bold,
                float shadowOffset
            ) {
                // Time is in wall-clock seconds. Each later character lags half a radian in phase,
                // so waves travel along the name.
                double time = System.nanoTime() / 1_000_000_000.0;
                double phase = time * 3.0 - index * 0.5;
                int color = argb;
                int shadowColor = shadow;
                if (has(mask, "Fade")) {
                    // The fade factor swings between 0.4 and 1.0 and scales only the alpha byte;
                    // alpha 255 at 0.4 becomes 102.
                    float fade = (float)(0.4 + 0.6 * (0.5 + 0.5 * Math.sin(time * 2.0)));
                    color = color & 0x00ffffff | Math.round((color >>> 24) * fade) << 24;
                    shadowColor = shadowColor & 0x00ffffff | Math.round((shadowColor >>> 24) * fade) << 24;
                }

                TextRenderable.Styled main = inner.createGlyph(x, y, color, shadowColor, style, bold, shadowOffset);
                if (main == null) return null;
                // Without geometry effects, the plain glyph is returned.
                if ((mask & GEOMETRY) == 0) return main;

                float deltaX = 0F;
                float deltaY = 0F;
                float scaleX = 1F;
                float scaleY = 1F;
                float shear = 0F;
                float angle = 0F;
                if (has(mask, "Shaking")) {
                    deltaX += (float)Math.sin(time * 31.0 + index * 7) * 0.5F;
                    deltaY += (float)Math.cos(time * 37.0 + index * 11) * 0.5F;
                }
                if (has(mask, "Waving")) deltaY += (float)Math.sin(phase) * 1.25F;
                // The twelfth power keeps the lift near zero except close to the sine's peak,
                // where it reaches 0.6.
                if (has(mask, "Iterating")) deltaY -= (float)Math.pow(0.5 + 0.5 * Math.sin(phase), 12) * 0.6F;
                // Flipping spins the glyph about Z between -π and π.
                if (has(mask, "Flipping")) angle = (float)(Math.sin(time * 2.0 - index * 0.35) * Math.PI);
                // The shear goes into m10, so x shifts by shear times the vertex's vertical offset
                // from the pivot.
                if (has(mask, "Skewing")) shear = (float)Math.sin(phase) * 0.2F;
                if (has(mask, "Growing")) {
                    // The pulse scales the glyph between 0.88 and 1.12.
                    float pulse = 1F + (float)Math.sin(phase) * 0.12F;
                    scaleX *= pulse;
                    scaleY *= pulse;
                }
                // The pivot sits at half the glyph's advance and 4 units below y.
                float centerX = x + inner.info().getAdvance(style.isBold()) / 2F;
                float centerY = y + 4F;
                // Read right to left on a vertex: move the pivot to the origin, shear, scale,
                // rotate, then move back with the shake and wave offsets added.
                Matrix4f matrix = new Matrix4f()
                    .translation(centerX + deltaX, centerY + deltaY, 0F)
                    .rotateZ(angle)
                    .scale(scaleX, scaleY, 1F)
                    .mul(new Matrix4f().m10(shear))
                    .translate(-centerX, -centerY, 0F);

                // Up to 11 layers: 4 glow, 4 outline, 2 chromatic, then the main glyph.
                int layerCount = 1
                    + (has(mask, "Glowing") ? 4 : 0)
                    + (has(mask, "Outline") ? 4 : 0)
                    + (has(mask, "Chromatic") ? 2 : 0);
                TextRenderable.Styled[] layers = new TextRenderable.Styled[layerCount];
                int count = 0;
                // Outline and chromatic copies reuse the glyph's alpha after fading, combined with
                // fixed RGB values.
                int alpha = color & 0xff000000;
                if (has(mask, "Glowing")) {
                    for (int[] offset : OFFSETS) {
                        // Glow copies carry 28% of the alpha and are shifted 0.7 units in each of
                        // four directions, without shadow.
                        int glow = color & 0x00ffffff | Math.round((color >>> 24) * 0.28F) << 24;
                        layers[count++] = inner.createGlyph(
                            x + offset[0] * 0.7F,
                            y + offset[1] * 0.7F,
                            glow,
                            0,
                            style,
                            bold,
                            0F
                        );
                    }
                }
                if (has(mask, "Outline")) {
                    for (int[] offset : OFFSETS) {
                        layers[count++] = inner.createGlyph(
                            x + offset[0] * 0.65F,
                            y + offset[1] * 0.65F,
                            alpha | 0x181020,
                            0,
                            style,
                            bold,
                            0F
                        );
                    }
                }
                if (has(mask, "Chromatic")) {
                    layers[count++] = inner.createGlyph(x - 0.7F, y, alpha | 0xfa629b, 0, style, bold, 0F);
                    layers[count++] = inner.createGlyph(x + 0.7F, y, alpha | 0x60ebff, 0, style, bold, 0F);
                }
                // The main glyph goes last, so it renders after every added layer and therefore on
                // top of them.
                layers[count] = main;
                return new Instance(main, layers, matrix);
            }
        };
    }

    private record Instance(
        TextRenderable.Styled main,
        TextRenderable.Styled[] layers,
        Matrix4f local
    ) implements TextRenderable.Styled {
        @Override
        public Style style() {
            return main.style();
        }

        /**
         * Drawn bounds are widened by 3 on each side to cover displaced layers; active bounds stay
         * those of the main glyph.
         */
        @Override
        public float left() {
            return main.left() - 3F;
        }

        @Override
        public float right() {
            return main.right() + 3F;
        }

        @Override
        public float top() {
            return main.top() - 3F;
        }

        @Override
        public float bottom() {
            return main.bottom() + 3F;
        }

        @Override
        public float activeLeft() {
            return main.activeLeft();
        }

        @Override
        public float activeRight() {
            return main.activeRight();
        }

        /**
         * Render type, pipeline and texture come from the main glyph; every layer is made by the
         * same inner glyph.
         */
        @Override
        public RenderType renderType(Font.DisplayMode mode) {
            return main.renderType(mode);
        }

        @Override
        public RenderPipeline guiPipeline() {
            return main.guiPipeline();
        }

        @Override
        public GpuTextureView textureView() {
            return main.textureView();
        }

        @Override
        public void render(Matrix4fc matrix, VertexConsumer consumer, int packedLightCoords, boolean translucent) {
            // The caller's matrix is copied before mul, so it stays unchanged, and all layers
            // share one composed matrix.
            Matrix4f composed = new Matrix4f(matrix).mul(local);
            for (TextRenderable.Styled layer : layers)
                layer.render(composed, consumer, packedLightCoords, translucent);
        }
    }

    private NameEffectGlyph() {
    }
}
