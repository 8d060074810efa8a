/*
 * Adds two per-instance fields to every EntityRenderState and exposes them through
 * PixoEntityState. Renderer hooks can then cast any state to that interface and store an outline
 * and a self flag on it. The fields start as null and false.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public class EntityStateMixin implements PixoEntityState {
    @Unique
    private CustomHitboxes.Outline pixo$outline;
    @Unique
    private boolean pixo$self;

    @Override
    public CustomHitboxes.Outline pixo$outline() {
        return pixo$outline;
    }

    @Override
    public void pixo$outline(CustomHitboxes.Outline outline) {
        pixo$outline = outline;
    }

    @Override
    public boolean pixo$self() {
        return pixo$self;
    }

    @Override
    public void pixo$self(boolean self) {
        pixo$self = self;
    }
}
