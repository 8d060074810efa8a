// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import java.util.UUID;

/** A chat message a player sent. */
public record PlayerChatMessage(UUID sender, String content) {}
