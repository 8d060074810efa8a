// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** One score holder's score in an objective; display, when set, replaces the holder's name. */
public record PlayerScoreEntry(String owner, int value, Component display) {
    /** Holders whose names start with '#' are kept off the sidebar. */
    public boolean isHidden() { return owner.startsWith("#"); }
    public Component ownerName() { return display != null ? display : Component.literal(owner); }
}
