package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostingService;

import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3324.class)
public abstract class HostingPlayerLimitAccess {
	@Shadow @Final private MinecraftServer field_14360;

	@Inject(method = "method_14592", at = @At("RETURN"), cancellable = true)
	private void pixo$limit(CallbackInfoReturnable<Integer> result) {
		int limit = HostingService.playerLimit(field_14360);
		if (limit > 0) result.setReturnValue(limit);
	}
}
