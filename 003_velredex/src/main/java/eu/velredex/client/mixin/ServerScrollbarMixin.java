/*
 * Replaces the class_7528 scrollbar with a PixelScrollbar for class_4267 and class_528 lists while
 * ServerRows is enabled. Render and click first reconfigure the bar from the list's current
 * geometry and scroll amount. Drag uses whatever configuration was last set, and release is
 * forwarded unconditionally. The bar writes scrolling back through method_44382.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ServerRows;
import eu.velredex.client.ui.PixelScrollbar;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_4267;
import net.minecraft.class_528;
import net.minecraft.class_7528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7528.class)
public abstract class ServerScrollbarMixin {
    @Unique
    private final PixelScrollbar pixo$bar = new PixelScrollbar();

    @Unique
    private boolean pixo$active() {
        return ((Object) this instanceof class_4267
                || (Object) this instanceof class_528) && ServerRows.enabled();
    }

    @Unique
    private void pixo$configure() {
        class_350<?> list = (class_350<?>) (Object) this;
        int visible = list.method_25364();
        // The track starts 12 pixels left of method_55442 and 6 below the top, with a height of
        // visible minus 12 and a floor of 1; content size is visible plus method_44390. For a
        // 200-pixel list the track is 188.
        pixo$bar.configure(list.method_55442() - 12, list.method_46427() + 6,
                Math.max(1, visible - 12), visible + list.method_44390(),
                visible, (int) list.method_44387(), value -> list.method_44382(value));
    }

    @Inject(method = "method_44396", at = @At("HEAD"), cancellable = true)
    private void scrollbar(class_332 g, int mx, int my, CallbackInfo ci) {
        if (pixo$active()) {
            pixo$configure();
            pixo$bar.render(g, mx, my);
            ci.cancel();
        }
    }

    @Inject(method = "method_65505", at = @At("HEAD"), cancellable = true)
    private void click(class_11909 event,
                       CallbackInfoReturnable<Boolean> ci) {
        if (pixo$active()) {
            pixo$configure();
            // The bar's result is returned even when it is false, so the original scrollbar click
            // never runs while the bar is active.
            ci.setReturnValue(pixo$bar.click(event.comp_4798(), event.comp_4799(),
                    event.method_74245()));
        }
    }

    @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
    private void drag(class_11909 event, double dx, double dy,
                      CallbackInfoReturnable<Boolean> ci) {
        // Only a drag the bar handles short-circuits; otherwise the original drag runs.
        if (pixo$active() && pixo$bar.drag(event.comp_4799()))
            ci.setReturnValue(true);
    }

    @Inject(method = "method_25357", at = @At("HEAD"))
    private void release(class_11909 event, CallbackInfo ci) {
        // Called whether or not pixo$active holds, so release still reaches the bar if ServerRows
        // is switched off mid-drag.
        pixo$bar.release();
    }
}
