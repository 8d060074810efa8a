// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level;

/** One of the eight moon phases, 0 being full. */
public record MoonPhase(int index) {}
