// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod's payload sent from the server to a client. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet {}
