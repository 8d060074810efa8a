// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
