/*
 * Lets HostingService override the player cap that PlayerList reports, based on the server this
 * list belongs to.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hosting.HostingService;

import net.minecraft.server.players.PlayerList;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class HostingPlayerLimitAccess {
	@Shadow @Final private MinecraftServer server;

	@Inject(method = "getMaxPlayers", at = @At("RETURN"), cancellable = true)
	private void pixo$limit(CallbackInfoReturnable<Integer> result) {
		int limit = HostingService.playerLimit(server);
		// A limit of zero or less keeps the game's value; any positive limit replaces it, so 4
		// makes getMaxPlayers return 4.
		if (limit > 0) result.setReturnValue(limit);
	}
}
