// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** An entity took damage; the cause is the id of the entity behind it, or -1. */
public record ClientboundDamageEventPacket(int entityId, int sourceCauseId) implements Packet {}
