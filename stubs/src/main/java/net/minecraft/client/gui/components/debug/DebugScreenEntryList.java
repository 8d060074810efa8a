// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components.debug;

/** What the debug screen (F3) shows; the overlay starts hidden. */
public class DebugScreenEntryList {
    private boolean overlayVisible;
    public boolean isOverlayVisible() { return overlayVisible; }
}
