/*
 * Replaces the vanilla scrollbar with a PixelScrollbar on server and world selection lists while
 * ServerRows is enabled. Each scroll area holds its own bar. Before drawing or handling a click,
 * the bar is reconfigured from the list's current geometry and scroll amount. Drawing and clicks
 * are fully taken over, drags are claimed only when the bar reports handling them, and every
 * release is passed to the bar.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ServerRows;
import eu.velredex.client.ui.PixelScrollbar;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractScrollArea.class)
public abstract class ServerScrollbarMixin {
    /**
     * One bar per scroll area instance, created even for lists that never activate it.
     */
    @Unique private final PixelScrollbar pixo$bar = new PixelScrollbar();

    /**
     * Casting this to Object lets instanceof check against subclasses of the mixin target.
     */
    @Unique private boolean pixo$active() { Object self = this; return (self instanceof ServerSelectionList || self instanceof WorldSelectionList) && ServerRows.enabled(); }

    @Unique private void pixo$configure() {
        @SuppressWarnings({"rawtypes", "unchecked"}) AbstractSelectionList<? extends AbstractSelectionList.Entry<?>> list = (AbstractSelectionList) (Object) this;
        int visible = list.getHeight();
        // The bar sits 12 pixels in from the right edge, with 6 pixels of padding at top and
        // bottom, and content height is the visible height plus the maximum scroll. For example,
        // height 200 with maxScroll 300 gives a 188-pixel track over 500 units. The callback
        // writes changes back to the list.
        pixo$bar.configure(list.getRight() - 12, list.getY() + 6, Math.max(1, visible - 12), visible + list.maxScrollAmount(), visible, (int) list.scrollAmount(), value -> list.setScrollAmount(value));
    }

    @Inject(method = "extractScrollbar", at = @At("HEAD"), cancellable = true)
    private void scrollbar(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        if (pixo$active()) { pixo$configure(); pixo$bar.render(g, mx, my); ci.cancel(); }
    }

    @Inject(method = "updateScrolling", at = @At("HEAD"), cancellable = true)
    private void click(MouseButtonEvent event, CallbackInfoReturnable<Boolean> ci) {
        // The bar's result becomes the return value, so the vanilla scroll handling is skipped
        // while the bar is active.
        if (pixo$active()) { pixo$configure(); ci.setReturnValue(pixo$bar.click(event.x(), event.y(), event.button())); }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void drag(MouseButtonEvent event, double dx, double dy, CallbackInfoReturnable<Boolean> ci) {
        // No reconfigure here, so the drag uses the geometry from the last draw or click.
        if (pixo$active() && pixo$bar.drag(event.y())) ci.setReturnValue(true);
    }

    @Inject(method = "onRelease", at = @At("HEAD"))
    private void release(MouseButtonEvent event, CallbackInfo ci) { pixo$bar.release(); }
}
