// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, ATMOSPHERIC, NONE }
