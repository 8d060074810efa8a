/*
 * Accessor mixin that returns the Lightmap's textureView field as pixo$nativeView(), a
 * GpuTextureView.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.Lightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Lightmap.class)
public interface NativeLightmapAccess {
	@Accessor("textureView")
	GpuTextureView pixo$nativeView();
}
