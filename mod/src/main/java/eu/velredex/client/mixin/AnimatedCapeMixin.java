/*
 * Runs after AvatarRenderer fills an AvatarRenderState and adds this client's cosmetic data for
 * the entity: animated cape, equipped wing and aura ids, the chroma colour selection, a shared
 * cosmetic clock and emote state. The state is cast to CapeRenderState and EmoteRenderState, which
 * CapeStateMixin adds to every AvatarRenderState.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.emotes.EmoteRenderState;
import eu.velredex.client.emotes.Emotes;

import java.util.Set;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public class AnimatedCapeMixin {
    /**
     * Injected at TAIL so vanilla has already filled the state before these values are written
     * into it.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void cape(Avatar entity, AvatarRenderState state, float delta, CallbackInfo ci) {
        AnimatedCapes.apply(entity, state);
        CapeRenderState c = (CapeRenderState) state;
        c.pixo$wing(ExtraCosmetics.equipped(entity.getUUID(), "wing"));
        c.pixo$aura(ExtraCosmetics.equipped(entity.getUUID(), "aura"));
        // Set.copyOf stores a snapshot, so later changes to the selection do not reach a state
        // that was already extracted; it throws if the selection holds a null element.
        c.pixo$chroma(Set.copyOf(CosmeticColors.selection(entity.getUUID())));
        c.pixo$cosmeticTime(ExtraCosmetics.seconds());
        Emotes.extract(entity, (EmoteRenderState) state);
    }
}
