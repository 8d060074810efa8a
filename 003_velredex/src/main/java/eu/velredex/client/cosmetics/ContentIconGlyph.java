/*
 * Builds text glyph sources that draw a content icon texture as one textured quad within text.
 * source wraps an anonymous class_11768 in class_11715. Each method_73399 call looks up the
 * texture "icon:" plus the id. When it is found, the call returns an Instance holding its render
 * types, GPU texture view, position, colour and style, and that Instance emits the quad.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_11603;
import net.minecraft.class_11715;
import net.minecraft.class_11767;
import net.minecraft.class_11768;
import net.minecraft.class_11878;
import net.minecraft.class_1921;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_379;
import net.minecraft.class_4588;
import net.minecraft.class_8538;

import org.joml.Matrix4f;

public final class ContentIconGlyph {
    public static class_11603 source(String id) { return source(id, false); }

    public static class_11603 source(String id, boolean chroma) {
        return new class_11715(new class_11768() {
            @Override public class_379 method_73398() { return class_379.method_73329(8); }

            @Override public class_11767.class_12238 method_73399(float x, float y, int color, int shadow,
                    class_2583 style, float bold, float shadowOffset) {
                // The texture is looked up on every call, and null is returned while
                // ContentTextures has none for this id.
                class_2960 texture = ContentTextures.texture("icon:" + id);
                if (texture == null) return null;
                // With chroma, the colour is multiplied by a rainbow driven by
                // ExtraCosmetics.seconds(), so it shifts from call to call.
                return new Instance(class_8538.method_51643(texture),
                        class_310.method_1551().method_1531().method_4619(texture).method_71659(),
                        x, y, chroma ? CosmeticColors.multiply(color, CosmeticColors.rainbow(ExtraCosmetics.seconds())) : color, shadow,
                        shadowOffset, style);
            }
        });
    }

    private record Instance(class_8538 types, GpuTextureView textureView, float x, float y, int color,
            int shadowColor, float shadowOffset, class_2583 style) implements class_11878 {

        @Override public class_1921 method_73401(class_327.class_6415 mode) { return types.method_51642(mode); }

        @Override public RenderPipeline method_73400() { return types.comp_4371(); }

        public void method_73402(Matrix4f matrix, class_4588 out, int light,
                float dx, float dy, float z, int tint) {
            // Bounds come from the class_11878 methods method_71829 to method_71832, shifted by dx
            // and dy. UVs span the whole texture from 0 to 1, emitted in the order top-left,
            // bottom-left, bottom-right, top-right.
            float l = method_71829() + dx, r = method_71831() + dx;
            float t = method_71830() + dy, b = method_71832() + dy;
            out.method_22918(matrix, l, t, z).method_22913(0, 0).method_39415(tint).method_60803(light);
            out.method_22918(matrix, l, b, z).method_22913(0, 1).method_39415(tint).method_60803(light);
            out.method_22918(matrix, r, b, z).method_22913(1, 1).method_39415(tint).method_60803(light);
            out.method_22918(matrix, r, t, z).method_22913(1, 0).method_39415(tint).method_60803(light);
        }

        /**
         * The record components have their own names, so these methods expose them under the
         * interface's accessor names.
         */
        @Override public GpuTextureView comp_4629() { return textureView; }

        public float comp_4631() { return x; }

        public float comp_4632() { return y; }

        public int comp_4633() { return color; }

        public int comp_4634() { return shadowColor; }

        public float comp_4635() { return shadowOffset; }

        @Override public class_2583 comp_3317() { return style; }
    }

    private ContentIconGlyph() {}
}
