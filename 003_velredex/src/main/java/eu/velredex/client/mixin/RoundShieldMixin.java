/*
 * Replaces the body of class_10509.method_65707 when the argument is a ShieldCosmetics.Argument
 * whose design texture is set. It submits the shared RoundShieldModel with the frame's tint
 * multiplied by ShieldStatus.currentTint(). When foil is true it submits the model again with
 * method_75997 and outline 0, then cancels the original. Other arguments, or a null texture, let
 * the original method run.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.RoundShieldModel;
import eu.velredex.client.cosmetics.ShieldCosmetics;
import eu.velredex.client.shield.ShieldStatus;
import eu.velredex.client.shield.ShieldStatusColors;

import net.minecraft.class_10509;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_4587;
import net.minecraft.class_811;
import net.minecraft.class_9323;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10509.class)
public class RoundShieldMixin {
    @Unique private final RoundShieldModel pixo$roundShield = new RoundShieldModel();

    @Inject(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V",
            at = @At("HEAD"), cancellable = true)
    private void shield(class_9323 data, class_811 context, class_4587 pose,
            class_11659 collector, int light, int overlay, boolean foil, int outline, CallbackInfo ci) {
        if (!(data instanceof ShieldCosmetics.Argument arg)) return;
        if (arg.frame().design().texture() == null) return;
        // The pose is pushed only after both checks pass and popped just before cancel, so every
        // path leaves the caller's pose stack balanced.
        pose.method_22903();
        // Flips the y and z axes; the -0.15 y offset that follows is applied in this flipped
        // space.
        pose.method_22905(1.0f, -1.0f, -1.0f);
        if (context.method_29998()) pose.method_22904(0.0, -0.15, 0.0);

        // The shield's own tint is multiplied by the current status tint.
        collector.method_73489(pixo$roundShield,
                new RoundShieldModel.Frame(arg.frame().design(), arg.frame().frame(),
                        arg.frame().backing(), ShieldStatusColors.multiply(
                                arg.frame().tint(), ShieldStatus.currentTint())),
                pose, class_12249.method_75982(arg.frame().design().texture()), light, overlay, outline, null);
        if (foil) {
            collector.method_73489(pixo$roundShield,
                    new RoundShieldModel.Frame(arg.frame().design(), arg.frame().frame(),
                            arg.frame().backing(), ShieldStatusColors.multiply(
                                    arg.frame().tint(), ShieldStatus.currentTint())),
                    pose, class_12249.method_75997(), light, overlay, 0, null);
        }
        pose.method_22909();
        // Cancelling stops the original drawing, so the shield is not drawn twice.
        ci.cancel();
    }
}
