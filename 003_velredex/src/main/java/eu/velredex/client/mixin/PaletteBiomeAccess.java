package eu.velredex.client.mixin;

import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1959.class)
public interface PaletteBiomeAccess {
	@Accessor("field_26393")
	class_1959.class_5482 pixo$climate();
}
