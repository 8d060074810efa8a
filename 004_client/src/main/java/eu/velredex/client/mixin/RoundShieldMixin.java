/*
 * Draws a round shield model instead of the vanilla shield when the component map passed in is a
 * ShieldCosmetics.Argument whose design has a texture. The frame's tint is multiplied by the
 * current shield status tint, so status colors apply to the cosmetic. In every other case the
 * method returns without cancelling, and vanilla draws normally.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.cosmetics.RoundShieldModel;
import eu.velredex.client.cosmetics.ShieldCosmetics;
import eu.velredex.client.shield.ShieldStatus;
import eu.velredex.client.shield.ShieldStatusColors;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.core.component.DataComponentMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShieldSpecialRenderer.class)
public class RoundShieldMixin {
    /**
     * One model serves every shield this renderer submits; per-shield data travels in the Frame
     * passed with each submission.
     */
    @Unique private final RoundShieldModel pixo$roundShield = new RoundShieldModel();

    @Inject(method = "submit(Lnet/minecraft/core/component/DataComponentMap;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V", at = @At("HEAD"), cancellable = true)
    private void shield(DataComponentMap components, PoseStack pose, SubmitNodeCollector submit, int light, int overlay, boolean glint, int outline, CallbackInfo callback) {
        // A null design texture falls through to vanilla, because both render types below are
        // built from it.
        if (components instanceof ShieldCosmetics.Argument argument && argument.frame().design().texture() != null) {
            // The push and pop pair leaves the caller's pose stack at the same depth after
            // submission.
            pose.pushPose();
            // With glint, the glint variant of the solid entity render type is used; both variants
            // take the design texture.
            submit.submitModel(pixo$roundShield, new RoundShieldModel.Frame(argument.frame().design(), argument.frame().frame(), argument.frame().backing(), ShieldStatusColors.multiply(argument.frame().tint(), ShieldStatus.currentTint())), pose, glint ? RenderTypes.entitySolidGlint(argument.frame().design().texture()) : RenderTypes.entitySolid(argument.frame().design().texture()), light, overlay, outline);
            pose.popPose();
            // Cancelling skips the vanilla shield submission entirely.
            callback.cancel();
            return;
        }
    }
}
