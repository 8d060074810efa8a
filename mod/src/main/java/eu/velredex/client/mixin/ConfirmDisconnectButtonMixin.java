package eu.velredex.client.mixin;

import eu.velredex.client.ui.ConfirmDisconnect;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets ConfirmDisconnect stop any button press; when intercept returns true, the button's own
 * action does not run.
 */
@Mixin(Button.class)
public class ConfirmDisconnectButtonMixin {
    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void confirm(InputWithModifiers input, CallbackInfo ci) {
        // Cast through Object because the mixin class is not itself a Button at compile time.
        if (ConfirmDisconnect.intercept((Button) (Object) this)) ci.cancel();
    }
}
