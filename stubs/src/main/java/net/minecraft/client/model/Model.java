// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** A posable tree of parts plus the render type it is drawn with for a given texture. */
public abstract class Model<S> {
    protected final ModelPart root;
    private final Function<Identifier, RenderType> renderType;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final ModelPart root() { return root; }

    /** Poses the parts for a state; the plain model goes back to its initial pose. */
    public void setupAnim(S state) { root.resetPose(); }
}
