package eu.velredex.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(RenderType.class)
public class GlintMixin {
	@Shadow @Final protected String name;

	@Redirect(method = "writeDynamicTransforms", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
	private GpuBufferSlice tint(DynamicUniforms uniforms, Matrix4f model, Matrix4f texture) {
		// Other render types, or the feature being off, keep the original two-matrix call.
		if (!PixoClient.on("glint") || !name.contains("glint")) return uniforms.writeTransform(model, texture);

		int c = Colors.parse(PixoClient.text("glint", "color"));
		// Splits the color into bytes scaled to 0..1, so 0xFF8000 gives 1, about 0.502, and 0.
		// Alpha is passed as -1 along with an empty Vector3f.
		return uniforms.writeTransform(model, new Vector4f((c >> 16 & 0xFF) / 255F, (c >> 8 & 0xFF) / 255F, (c & 0xFF) / 255F, -1F), new Vector3f(), texture);
	}
}
