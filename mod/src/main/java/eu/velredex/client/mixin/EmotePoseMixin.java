package eu.velredex.client.mixin;

import eu.velredex.client.emotes.EmotePose;
import eu.velredex.client.emotes.EmoteRenderState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A playing emote poses the player's body, and with it the armor, cape and wings that follow it. */
@Mixin(HumanoidModel.class)
public class EmotePoseMixin {
    /**
     * TAIL, so the emote overrides vanilla's pose. States that are not EmoteRenderState keep the
     * vanilla animation. The Object cast reaches the target type.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void emote(HumanoidRenderState state, CallbackInfo ci) {
        if (state instanceof EmoteRenderState emote) EmotePose.apply((HumanoidModel<?>) (Object) this, emote);
    }
}
