// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

/** An entity that can be held on a lead. */
public interface Leashable {
    /** Who holds the lead, or null. */
    Entity getLeashHolder();
}
