// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.scores;

/** Where an objective can be shown. */
public enum DisplaySlot { LIST, SIDEBAR, BELOW_NAME }
