// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

/** What an entity renderer draws from, copied out of the entity each frame. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight;
    public boolean isInvisible, isDiscrete;
    public Component nameTag;
    public double distanceToCameraSq;
    public int lightCoords;
    public int outlineColor;
}
