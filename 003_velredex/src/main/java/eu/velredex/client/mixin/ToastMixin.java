package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_367;
import net.minecraft.class_368;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops advancement toasts before they are added when "noadvancement" is on;
 *  all other toasts are kept. */
@Mixin(class_374.class)
public class ToastMixin {
    @Inject(method = "method_1999", at = @At("HEAD"), cancellable = true)
    private void toast(class_368 toast, CallbackInfo ci) {
        if (PixoClient.on("noadvancement") && (Object) toast instanceof class_367) ci.cancel();
    }
}
