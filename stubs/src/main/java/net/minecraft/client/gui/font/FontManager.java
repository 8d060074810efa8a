// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.font;

/** Loads the game's fonts; the stand-in font needs none. */
public class FontManager {
}
