// Stand-in for Fabric API: only what Velredex uses, written from its callers.
package net.fabricmc.fabric.api.networking.v1;

/** Sends payloads on a connection; nothing in Velredex sends through it. */
public interface PacketSender {}
