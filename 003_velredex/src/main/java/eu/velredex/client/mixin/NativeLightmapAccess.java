package eu.velredex.client.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_765.class)
public interface NativeLightmapAccess {
	@Accessor("field_60581")
	GpuTextureView pixo$nativeView();
}
