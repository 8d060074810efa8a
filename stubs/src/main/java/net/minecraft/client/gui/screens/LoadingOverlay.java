// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.server.packs.resources.ReloadInstance;

/**
 * Shown over the game while a resource reload runs, until it fades out. The stand-in game reloads resources at once,
 * so none is ever shown.
 */
public class LoadingOverlay extends Overlay {
    private final ReloadInstance reload;
    private long fadeOutStart = -1L;

    public LoadingOverlay(ReloadInstance reload) { this.reload = reload; }
}
