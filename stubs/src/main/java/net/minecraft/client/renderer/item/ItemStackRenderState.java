// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** The model state of one item stack; empty until a resolver fills it. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    Object argument;
    private boolean animated;

    public void clear() { stack = ItemStack.EMPTY; animated = false; }

    /** Marks the state as changing every frame, so it is not cached. */
    public void setAnimated() { animated = true; }

    public boolean isEmpty() { return stack.isEmpty(); }

    /** The model's box in block units: a full block for any item, nothing when empty. */
    public AABB getModelBoundingBox() { return isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(0, 0, 0, 1, 1, 1); }

    /** Queues the item for drawing; nothing is drawn here. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) { }
}
