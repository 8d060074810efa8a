// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model.geom.builders;

/** How far a model's boxes grow on every side. */
public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0);

    private final float grow;

    public CubeDeformation(float grow) { this.grow = grow; }
}
