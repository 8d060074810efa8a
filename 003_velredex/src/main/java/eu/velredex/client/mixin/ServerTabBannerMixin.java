/*
 * Shifts everything class_355.method_1919 draws down by a height that ServerMediaDraw.tab picks.
 * At the head, tab draws from the two shadowed fields and returns an offset, and a matrix
 * translated by that offset is pushed. The return injection pops it.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ServerMediaDraw;

import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_355.class)
public class ServerTabBannerMixin {
    @Shadow private class_2561 field_2153;
    @Shadow private class_2561 field_2154;

    @Inject(method = "method_1919", at = @At("HEAD"))
    private void begin(class_332 g, int width, class_269 scoreboard,
                       class_266 objective, CallbackInfo ci) {
        int offset = ServerMediaDraw.tab(g, width, field_2153, field_2154);
        g.method_51448().pushMatrix();
        g.method_51448().translate(0, offset);
    }

    @Inject(method = "method_1919", at = @At("RETURN"))
    private void end(class_332 g, int width, class_269 scoreboard,
                     class_266 objective, CallbackInfo ci) {
        // At("RETURN") fires at every return in method_1919, so each normal exit pops the matrix
        // that begin pushed.
        g.method_51448().popMatrix();
    }
}
