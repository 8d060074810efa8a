/*
 * Replaces the name tag that the player renderer puts into the render state with the component
 * ClientBadge.decorate returns for that state and the vanilla tag.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.ClientBadge;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The icon and name effects in front of a player's name above the head. */
@Mixin(AvatarRenderer.class)
public class NameIconMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void icon(Avatar entity, AvatarRenderState state, float delta, CallbackInfo ci) {
        // Injected at TAIL, after vanilla has set state.nameTag, so decorate receives the vanilla
        // tag and its result is what the state carries onward.
        state.nameTag = ClientBadge.decorate(state, state.nameTag);
    }
}
