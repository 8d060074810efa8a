package eu.velredex.client.mixin;

import net.minecraft.class_350;
import net.minecraft.class_4267;
import net.minecraft.class_528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the rows of both lists span the list width minus 20, but never less than 62. */
@Mixin({class_4267.class, class_528.class})
public class PlayListWidthMixin {
    @Inject(method = "method_25322", at = @At("RETURN"), cancellable = true)
    private void pixo$width(CallbackInfoReturnable<Integer> cir) {
        // A list 100 wide gives rows of 80. Any width below 82 yields the minimum of 62.
        cir.setReturnValue(Math.max(62, ((class_350) (Object) this).method_25368() - 20));
    }
}
