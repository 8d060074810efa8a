// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.rendertype;

/** A named way of drawing geometry, made from a render setup. */
public class RenderType {
    protected final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) { this.name = name; this.setup = setup; }

    static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    @Override public String toString() { return name; }
}
