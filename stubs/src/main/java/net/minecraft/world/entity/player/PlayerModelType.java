// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
