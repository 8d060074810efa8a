// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat;

/** Who a chat message came from. */
public enum GuiMessageSource { PLAYER, SYSTEM }
