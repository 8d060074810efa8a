// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** The online services the game uses. */
public record Services(MinecraftSessionService sessionService) {
}
