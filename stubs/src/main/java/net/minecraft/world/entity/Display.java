// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity that only shows something: text, a block or an item. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) { super(type, level); }

    public abstract static class TextDisplay extends Display { protected TextDisplay(EntityType<?> type, Level level) { super(type, level); } }
    public abstract static class BlockDisplay extends Display { protected BlockDisplay(EntityType<?> type, Level level) { super(type, level); } }
    public abstract static class ItemDisplay extends Display { protected ItemDisplay(EntityType<?> type, Level level) { super(type, level); } }
}
