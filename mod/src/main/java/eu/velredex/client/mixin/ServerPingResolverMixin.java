/*
 * Replaces the address resolution call inside ServerStatusPinger.pingServer with
 * PingAddressCache.resolve. The original resolver and the parsed address are handed over.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.PingAddressCache;

import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerStatusPinger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Status pings resolve their addresses through PingAddressCache.
@Mixin(ServerStatusPinger.class)
public class ServerPingResolverMixin {
    @Redirect(method = "pingServer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/resolver/ServerNameResolver;" +
                    "resolveAddress(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;"))
    private Optional<ResolvedServerAddress> resolve(
            ServerNameResolver resolver, ServerAddress address) {
        // The resolver is passed along so PingAddressCache can still use it; pingServer treats
        // whatever Optional comes back as the resolution result, with an empty one meaning no
        // address.
        return PingAddressCache.resolve(resolver, address);
    }
}
