/*
 * Runs after class_1007's method_62604 has filled a class_10055 from a class_11890, and copies
 * that player's cosmetic data onto the state. The data covers the cape animation, the equipped
 * wing and aura ids, the chroma selection, the cosmetic clock and the emote data. Every lookup is
 * keyed by the entity's method_5667().
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.emotes.EmoteRenderState;
import eu.velredex.client.emotes.Emotes;

import java.util.Set;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public class AnimatedCapeMixin {
    @Inject(
            method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL")
    )
    private void cape(class_11890 entity, class_10055 state, float delta, CallbackInfo ci) {
        AnimatedCapes.apply(entity, state);
        CapeRenderState c = (CapeRenderState) state;
        c.pixo$wing(ExtraCosmetics.equipped(entity.method_5667(), "wing"));
        c.pixo$aura(ExtraCosmetics.equipped(entity.method_5667(), "aura"));
        // Set.copyOf gives the state its own unmodifiable snapshot, so later changes to the
        // selection do not reach a state that has already been extracted.
        c.pixo$chroma(Set.copyOf(CosmeticColors.selection(entity.method_5667())));
        c.pixo$cosmeticTime(ExtraCosmetics.seconds());
        Emotes.extract(entity, (EmoteRenderState) state);
    }
}
