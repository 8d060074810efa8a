package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostingService;

import net.minecraft.class_1132;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1132.class)
public abstract class HostingStatusLimitMixin {
	@Inject(method = "method_3802", at = @At("RETURN"), cancellable = true, require = 0)
	private void pixo$statusLimit(CallbackInfoReturnable<Integer> result) {
		int limit = HostingService.playerLimit((class_1132) (Object) this);
		if (limit > 0) result.setReturnValue(limit);
	}
}
