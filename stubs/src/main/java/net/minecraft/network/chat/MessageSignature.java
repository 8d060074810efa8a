// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

/** The signature bytes of a signed chat message. */
public record MessageSignature(byte[] bytes) {}
