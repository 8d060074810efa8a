/*
 * At the head of class_979's static method_64084, a class_10055 flagged to preserve wings gets its
 * texture from the stored original skin instead of vanilla's choice. Any other state falls
 * through.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapeRenderState;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_8685;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the original skin's textures for wings when they should be preserved. */
@Mixin(class_979.class)
public class CapeWingsMixin {
    @Inject(method = "method_64084", at = @At("HEAD"), cancellable = true)
    private static void original(class_10034 state, CallbackInfoReturnable<class_2960> cir) {
        if (!(state instanceof class_10055 avatar) || !((CapeRenderState) avatar).pixo$preserveWings()) return;
        class_8685 original = ((CapeRenderState) avatar).pixo$originalSkin();
        // Uses comp_1628's comp_3627 when present, otherwise comp_1627's only if
        // avatar.field_53532 is set, else null. Even null is set as the return value, so vanilla's
        // lookup is still skipped.
        cir.setReturnValue(original.comp_1628() != null
                ? original.comp_1628().comp_3627()
                : original.comp_1627() != null && avatar.field_53532
                    ? original.comp_1627().comp_3627()
                    : null);
    }
}
