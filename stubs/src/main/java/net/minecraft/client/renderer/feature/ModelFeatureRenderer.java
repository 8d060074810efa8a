// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The block-breaking overlay a model is drawn with. */
    public static class CrumblingOverlay {
    }
}
