// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components.toasts;

/** The toast for a completed advancement. */
public class AdvancementToast implements Toast {
}
