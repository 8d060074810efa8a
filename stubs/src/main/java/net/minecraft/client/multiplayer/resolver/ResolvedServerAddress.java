// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

/** A server address turned into an IP address and port. */
public record ResolvedServerAddress(InetSocketAddress asInetSocketAddress) {}
