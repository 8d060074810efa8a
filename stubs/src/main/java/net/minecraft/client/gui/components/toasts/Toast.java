// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components.toasts;

/** A notification shown in the corner. */
public interface Toast {
}
