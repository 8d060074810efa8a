// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A named score kind with the title it is shown under. */
public class Objective {
    private final String name;
    private final Component displayName;
    public Objective(String name, Component displayName) { this.name = name; this.displayName = displayName; }
    public Component getDisplayName() { return displayName; }
}
