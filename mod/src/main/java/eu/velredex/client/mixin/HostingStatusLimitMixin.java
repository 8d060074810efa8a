/*
 * Applies the same HostingService player cap to IntegratedServer.getMaxPlayers, replacing the
 * result only when the limit is positive.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostingService;

import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IntegratedServer.class)
public abstract class HostingStatusLimitMixin {
	/**
	 * require = 0 lets the mixin load even if this injection finds no target method.
	 */
	@Inject(method = "getMaxPlayers", at = @At("RETURN"), cancellable = true, require = 0)
	private void pixo$statusLimit(CallbackInfoReturnable<Integer> result) {
		int limit = HostingService.playerLimit((IntegratedServer) (Object) this);
		if (limit > 0) result.setReturnValue(limit);
	}
}
