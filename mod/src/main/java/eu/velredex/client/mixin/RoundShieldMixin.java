/*
 * Takes over shield rendering when the component map is a ShieldCosmetics.Argument whose design
 * has a texture. The shield is drawn with one shared RoundShieldModel, and vanilla rendering is
 * cancelled. Each submission gets a RoundShieldModel.Frame holding the design, frame and backing.
 * It also gets a tint, which is the cosmetic tint multiplied by the current shield status tint. A
 * solid pass is submitted, plus a glint pass when the item is foiled, both inside one push/pop of
 * the pose stack.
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

/** Renders shields carrying a textured cosmetic design with the custom round shield model. */
@Mixin(ShieldSpecialRenderer.class)
public class RoundShieldMixin {
    /**
     * A single model instance serves every shield this renderer draws. Per-shield data travels in
     * the Frame argument instead of the model.
     */
    @Unique
    private final RoundShieldModel pixo$roundShield = new RoundShieldModel();

    @Inject(method = "submit(Lnet/minecraft/core/component/DataComponentMap;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V", at = @At("HEAD"), cancellable = true)
    private void shield(DataComponentMap components, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline, CallbackInfo ci) {
        // Plain shields, and cosmetic designs without a texture, return here and fall through to
        // the vanilla renderer.
        if (!(components instanceof ShieldCosmetics.Argument arg) || arg.frame().design().texture() == null) return;
        pose.pushPose();
        collector.submitModel(pixo$roundShield,
            new RoundShieldModel.Frame(arg.frame().design(), arg.frame().frame(), arg.frame().backing(),
                ShieldStatusColors.multiply(arg.frame().tint(), ShieldStatus.currentTint())),
            pose, RenderTypes.entitySolid(arg.frame().design().texture()), light, overlay, outline, null);
        // The glint pass reuses the same model and frame with the glint render type, and passes 0
        // in the outline slot.
        if (foil) {
            collector.submitModel(pixo$roundShield,
                new RoundShieldModel.Frame(arg.frame().design(), arg.frame().frame(), arg.frame().backing(),
                    ShieldStatusColors.multiply(arg.frame().tint(), ShieldStatus.currentTint())),
                pose, RenderTypes.entityGlint(), light, overlay, 0, null);
        }
        pose.popPose();
        // Cancelling is what stops the vanilla shield from also being drawn on top.
        ci.cancel();
    }
}
