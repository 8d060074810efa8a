// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
