// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadInstance;

/**
 * Shown over the game while a resource reload runs, until it fades out. The stand-in game reloads resources at once,
 * so none is ever shown.
 */
public class LoadingOverlay extends Overlay {
    private final ReloadInstance reload;
    private long fadeOutStart = -1L;

    public LoadingOverlay(ReloadInstance reload) { this.reload = reload; }

    /** Registers the overlay's own textures (the logo); the stand-in has no art of its own to register. */
    public static void registerTextures(TextureManager textures) { }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }

    private boolean isReadyToFadeOut() { return reload.getActualProgress() >= 1.0F; }
}
