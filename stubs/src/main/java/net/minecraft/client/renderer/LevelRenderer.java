// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

/** Draws the level. Nothing is compiled here, so dropping all compiled chunks has nothing to drop. */
public class LevelRenderer {
    public void allChanged() { }
}
