// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.world.BossEvent;

/** A boss bar as the client shows it. */
public class LerpingBossEvent extends BossEvent {
}
