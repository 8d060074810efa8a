/*
 * Restyles class_350 lists, but only instances of class_4267 or class_528; other lists keep their
 * original behaviour. While ServerRows is enabled, content clipping and hit testing share one
 * ListViewport rectangle, ServerRows.backdrop draws the background, separators are removed, and
 * class_4267's selection drawing is suppressed. The left-edge and scrollbar x offsets apply to
 * these two list types whether or not ServerRows is enabled.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ListViewport;
import eu.velredex.client.servermedia.ServerRows;

import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_4267;
import net.minecraft.class_528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_350.class)
public class ServerListStyleMixin {
    @Inject(method = "method_49603", at = @At("HEAD"), cancellable = true)
    private void contentClip(class_332 g, CallbackInfo ci) {
        if (((Object) this instanceof class_4267
                || (Object) this instanceof class_528) && ServerRows.enabled()) {
            class_350<? extends class_350.class_351<?>> list =
                    (class_350) (Object) this;
            // The viewport is built from the list's position and size plus the screen size, and
            // its clip replaces the original one.
            ListViewport.inside(list.method_46426(), list.method_46427(),
                            list.method_25368(), list.method_25364(),
                            g.method_51421(), g.method_51443())
                    .clip(g);
            ci.cancel();
        }
    }

    @Inject(method = "method_25308", at = @At("HEAD"), cancellable = true)
    private void contentHit(double x, double y, CallbackInfoReturnable<Object> ci) {
        if (((Object) this instanceof class_4267
                || (Object) this instanceof class_528) && ServerRows.enabled()) {
            class_350<? extends class_350.class_351<?>> list =
                    (class_350) (Object) this;
            // Integer.MAX_VALUE is passed as the screen bounds, so only the list's own rectangle
            // limits the hit area. A point outside it forces a null result; points inside fall
            // through to the original lookup.
            if (!ListViewport.inside(list.method_46426(), list.method_46427(),
                    list.method_25368(), list.method_25364(),
                    Integer.MAX_VALUE, Integer.MAX_VALUE).contains(x, y))
                ci.setReturnValue(null);
        }
    }

    @Inject(method = "method_25342", at = @At("HEAD"), cancellable = true)
    private void left(CallbackInfoReturnable<Integer> ci) {
        if ((Object) this instanceof class_4267
                || (Object) this instanceof class_528) {
            class_350<?> list = (class_350) (Object) this;
            // Rows start 4 pixels right of the list's x; for example, x 100 gives a left edge of
            // 104.
            ci.setReturnValue(list.method_46426() + 4);
        }
    }

    @Inject(method = "method_65507", at = @At("HEAD"), cancellable = true)
    private void scrollbarX(CallbackInfoReturnable<Integer> ci) {
        if ((Object) this instanceof class_4267
                || (Object) this instanceof class_528) {
            class_350<?> list = (class_350) (Object) this;
            // The scrollbar sits 12 pixels left of method_55442. ServerScrollbarMixin configures
            // PixelScrollbar with the same offset, so drawing and hit area line up.
            ci.setReturnValue(list.method_55442() - 12);
        }
    }

    @Inject(method = "method_57715", at = @At("HEAD"), cancellable = true)
    private void background(class_332 g, CallbackInfo ci) {
        if (((Object) this instanceof class_4267
                || (Object) this instanceof class_528)
                && ServerRows.enabled()) {
            class_350<? extends class_350.class_351<?>> list =
                    (class_350) (Object) this;
            // Passes the width, the top and method_55443 to the backdrop; the original background
            // is then skipped.
            ServerRows.backdrop(g, list.method_25368(), list.method_46427(),
                    list.method_55443());
            ci.cancel();
        }
    }

    @Inject(method = "method_57713", at = @At("HEAD"), cancellable = true)
    private void separators(class_332 g, CallbackInfo ci) {
        if ((Object) this instanceof class_4267
                || (Object) this instanceof class_528) {
            // With ServerRows off, these lists keep their separators.
            if (ServerRows.enabled()) ci.cancel();
        }
    }

    // Server rows draw their own selection outline.
    @Inject(method = "method_44398", at = @At("HEAD"), cancellable = true)
    private void selection(CallbackInfo ci) {
        // Only class_4267 is affected here; class_528 keeps its original selection drawing.
        if ((Object) this instanceof class_4267
                && ServerRows.enabled()) ci.cancel();
    }
}
