package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops advancement toasts before they are added when "noadvancement" is on;
 *  all other toasts are kept. */
@Mixin(ToastManager.class)
public class ToastMixin {
    @Inject(method = "addToast", at = @At("HEAD"), cancellable = true)
    private void toast(Toast toast, CallbackInfo ci) {
        // Cancelling at HEAD means the advancement toast never reaches the manager's queue. Toasts
        // of other types go through unchanged.
        if (PixoClient.on("noadvancement") && (Object) toast instanceof AdvancementToast) ci.cancel();
    }
}
