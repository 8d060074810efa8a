// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL("Peaceful"), EASY("Easy"), NORMAL("Normal"), HARD("Hard");
    private final String name;
    Difficulty(String name) { this.name = name; }
    public int getId() { return ordinal(); }
    public Component getDisplayName() { return Component.literal(name); }
    /** The difficulty with the id modulo four. */
    public static Difficulty byId(int id) { return values()[Math.floorMod(id, 4)]; }
}
