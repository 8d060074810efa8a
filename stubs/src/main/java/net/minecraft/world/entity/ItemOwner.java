// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

/** Something that can hold items. */
public interface ItemOwner {
}
