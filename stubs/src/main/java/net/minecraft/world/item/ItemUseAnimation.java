// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE, EAT, DRINK, BLOCK, BOW }
