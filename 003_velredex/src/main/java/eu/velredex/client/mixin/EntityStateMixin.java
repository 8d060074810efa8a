package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.class_10017;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10017.class)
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
