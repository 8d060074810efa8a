// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.navigation;

/** An area of the screen in GUI pixels. */
public record ScreenRectangle(int x, int y, int width, int height) {
}
