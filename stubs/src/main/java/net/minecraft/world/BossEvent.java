// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** A boss bar: its name. */
public abstract class BossEvent {
    protected Component name = Component.empty();
    public Component getName() { return name; }
}
