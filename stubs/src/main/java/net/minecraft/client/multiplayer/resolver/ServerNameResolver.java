// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

/** Looks server names up in DNS. */
public class ServerNameResolver {
    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try { return Optional.of(new ResolvedServerAddress(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort()))); }
        catch (UnknownHostException e) { return Optional.empty(); }
    }
}
