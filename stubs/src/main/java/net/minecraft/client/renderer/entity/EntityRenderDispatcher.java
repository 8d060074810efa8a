// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Picks the renderer for each entity; every entity gets the one plain renderer. */
public class EntityRenderDispatcher {
    public Camera camera;
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() { };

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<E, ?> getRenderer(E entity) { return (EntityRenderer<E, ?>) (EntityRenderer<?, ?>) plain; }
}
