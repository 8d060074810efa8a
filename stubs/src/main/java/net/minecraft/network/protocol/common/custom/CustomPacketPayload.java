// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** The body of a packet on a mod's own channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
