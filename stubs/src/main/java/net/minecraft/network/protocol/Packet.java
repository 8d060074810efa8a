// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol;

/** A message between the server and the client. */
public interface Packet {
}
