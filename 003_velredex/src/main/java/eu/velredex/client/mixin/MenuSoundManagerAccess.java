package eu.velredex.client.mixin;

import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1144.class)
public interface MenuSoundManagerAccess {
	@Accessor("field_5590")
	class_1140 pixo$engine();
}
