package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import eu.velredex.client.render.NameEffects;

import net.minecraft.class_303;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_303.class_7590.class)
public class NameTextMixin {
	@ModifyReturnValue(method = "comp_896", at = @At("RETURN"))
	private class_5481 chat(class_5481 text) { return NameEffects.sequence(text, "chat"); }
}
