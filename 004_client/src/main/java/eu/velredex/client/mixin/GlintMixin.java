/*
 * Tints the enchantment glint by intercepting the transform write in writeDynamicTransforms. When
 * the glint module is on and the render type's name contains "glint", the configured color goes to
 * a writeTransform overload that takes a color vector and an offset vector. Every other type, and
 * every type while the module is off, uses vanilla's two-matrix write unchanged.
 */
package eu.velredex.client.mixin;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Colored enchantment glint: for glint render types the dynamic transform write
 *  carries the configured color. */
@Mixin(RenderType.class)
public class GlintMixin {

    /**
     * The render type's own name, shadowed from RenderType; a plain substring match means any type
     * whose name contains "glint" is tinted.
     */
    @Shadow @Final protected String name;

    @Redirect(method = "writeDynamicTransforms",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;"
                    + "writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private GpuBufferSlice pixo$tint(DynamicGpuData target, Matrix4f modelView, Matrix4f textureMatrix) {
        if (!PixoClient.on("glint") || !name.contains("glint")) {
            return target.writeTransform(modelView, textureMatrix);
        }
        // The color string is parsed again on every write. The channels come from shifts and
        // masks, so 0x33CC99 becomes 0.2, 0.8 and 0.6.
        int color = Colors.parse(PixoClient.text("glint", "color"));
        // Passes the color with a fixed fourth component of -1 and a zero offset vector, keeping
        // the original model-view and texture matrices.
        return target.writeTransform(modelView, new Vector4f(
                ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, -1f),
                new Vector3f(), textureMatrix);
    }
}
