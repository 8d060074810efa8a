/*
 * Hands the text that class_355.method_1918 returns for a class_640, together with the id from its
 * method_2966, to ClientBadge.decorateTab and returns that result instead.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.ClientBadge;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates tab-list player names with client badges. */
@Mixin(class_355.class)
public class PlayerTabIconsMixin {
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void icon(class_640 player, CallbackInfoReturnable<class_2561> cir) {
        // At RETURN the original text is already built, so decorateTab works on it rather than
        // replacing the method.
        cir.setReturnValue(ClientBadge.decorateTab(player.method_2966().id(), cir.getReturnValue()));
    }
}
