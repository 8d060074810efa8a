// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.render.model;

/** One block quad being built: its tint layer and the colour of each of its four vertices. */
public class MutableQuadViewImpl {
    private int tintIndex = -1;
    private final int[] baseColors = {-1, -1, -1, -1}, colors = {-1, -1, -1, -1};

    public int getTintIndex() { return tintIndex; }

    /** The colour a vertex had before tinting. */
    public int baseColor(int vertex) { return baseColors[vertex]; }

    public void setColor(int vertex, int color) { colors[vertex] = color; }
}
