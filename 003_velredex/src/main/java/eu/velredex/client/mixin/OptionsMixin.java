/*
 * Grows the key binding array field_1839 of class_315 with the client's bindings, and replaces the
 * default of 1 in method_45576 with zero for one sound category. Around method_1636, the head
 * raises PixoKeys.loading and swaps in the array returned by PixoKeys.register, and the return
 * applies the key profile. pixo$appendKeys lets other code add more bindings later.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_315;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_315.class)
public class OptionsMixin {
	@Unique private boolean pixo$graphicsDefaultsSeeded;
	@Shadow @Mutable @Final public class_304[] field_1839;

	@Unique private void pixo$graphicsDefault() {}
	@Unique private void pixo$graphicsStartup() {}

	// Music volume defaults to zero
	@ModifyConstant(method = "method_45576", constant = @Constant(doubleValue = 1))
	private double pixo$musicDefault(double value, String key, class_3419 category) { return category == class_3419.field_15253 ? 0 : value; }

	/**
	 * Copies the current bindings into a list, adds the new ones after them and stores a fresh
	 * array; an empty list keeps the same contents but still installs a new array.
	 */
	public void pixo$appendKeys(List<class_304> added) {
		ArrayList<class_304> all = new ArrayList<>(Arrays.asList(field_1839));
		all.addAll(added);
		field_1839 = all.toArray(class_304[]::new);
	}

	@Inject(method = "method_1636", at = @At("HEAD"))
	private void register(CallbackInfo ci) {
		if (!pixo$graphicsDefaultsSeeded) { pixo$graphicsDefaultsSeeded = true; pixo$graphicsDefault(); }
		// The loading flag is raised before PixoKeys.register rebuilds field_1839, while
		// method_1636 is still running.
		PixoKeys.loading = true;
		field_1839 = PixoKeys.register(field_1839);
	}

	/**
	 * PixoKeys.applyProfile runs only after method_1636 has finished, so it sees the registered
	 * bindings.
	 */
	@Inject(method = "method_1636", at = @At("RETURN"))
	private void loaded(CallbackInfo ci) { pixo$graphicsStartup(); PixoKeys.applyProfile(); }
}
