/*
 * Restyles the shared selection-list class, but only for server and world selection lists; every
 * other list passes through unchanged. When styled rows are enabled, clipping, hit testing,
 * background and separators follow an inner viewport computed by ListViewport. The row left edge
 * and scrollbar position are moved for both lists whether or not styled rows are on. The selection
 * highlight is suppressed only on the server list.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ListViewport;
import eu.velredex.client.servermedia.ServerRows;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractSelectionList.class)
public class ServerListStyleMixin {
    @Inject(method = "enableScissor", at = @At("HEAD"), cancellable = true)
    private void contentClip(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // Each handler repeats this instanceof test because the mixin applies to every
        // AbstractSelectionList subclass.
        if (!((Object) this instanceof ServerSelectionList) && !((Object) this instanceof WorldSelectionList)) return;
        if (!ServerRows.enabled()) return;
        AbstractSelectionList<?> list = (AbstractSelectionList<?>) (Object) this;
        // Clip to the inner viewport of the styled list.
        ListViewport.inside(list.getX(), list.getY(), list.getWidth(), list.getHeight(),
            graphics.guiWidth(), graphics.guiHeight()).clip(graphics);
        ci.cancel();
    }

    @Inject(method = "getEntryAtPosition", at = @At("HEAD"), cancellable = true)
    private void contentHit(double x, double y, CallbackInfoReturnable<Object> cir) {
        if (!((Object) this instanceof ServerSelectionList) && !((Object) this instanceof WorldSelectionList)) return;
        if (!ServerRows.enabled()) return;
        AbstractSelectionList<?> list = (AbstractSelectionList<?>) (Object) this;
        // Passing Integer.MAX_VALUE as the bounds leaves the list geometry as the only limit for
        // hit testing. A click outside the viewport returns no entry, and one inside falls through
        // to the vanilla lookup.
        if (!ListViewport.inside(list.getX(), list.getY(), list.getWidth(), list.getHeight(),
                Integer.MAX_VALUE, Integer.MAX_VALUE).contains(x, y)) cir.setReturnValue(null);
    }

    @Inject(method = "getRowLeft", at = @At("HEAD"), cancellable = true)
    private void left(CallbackInfoReturnable<Integer> cir) {
        // Serverlistens ikonspalte sitter med venstre kant oppå listens kant.
        // Trekk den inn, så emblemene får klart rom og synlig venstre border.
        if ((Object) this instanceof ServerSelectionList || (Object) this instanceof WorldSelectionList)
            cir.setReturnValue(((AbstractSelectionList<?>) (Object) this).getX() + 4);
    }

    @Inject(method = "scrollBarX", at = @At("HEAD"), cancellable = true)
    private void scrollbarX(CallbackInfoReturnable<Integer> cir) {
        // The scrollbar is placed 12 pixels in from the list's right edge in both lists, again
        // regardless of the row style.
        if ((Object) this instanceof ServerSelectionList || (Object) this instanceof WorldSelectionList)
            cir.setReturnValue(((AbstractSelectionList<?>) (Object) this).getRight() - 12);
    }

    @Inject(method = "extractListBackground", at = @At("HEAD"), cancellable = true)
    private void background(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (((Object) this instanceof ServerSelectionList) || ((Object) this instanceof WorldSelectionList))
            if (ServerRows.enabled()) {
                AbstractSelectionList<?> list = (AbstractSelectionList<?>) (Object) this;
                // The styled backdrop is drawn from the list's top to its bottom and replaces the
                // vanilla list background.
                ServerRows.backdrop(graphics, list.getWidth(), list.getY(), list.getBottom());
                ci.cancel();
            }
    }

    @Inject(method = "extractListSeparators", at = @At("HEAD"), cancellable = true)
    private void separators(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // Separators are dropped only while styled rows are on; otherwise vanilla draws them.
        if (((Object) this instanceof ServerSelectionList) || ((Object) this instanceof WorldSelectionList))
            if (ServerRows.enabled()) ci.cancel();
    }

    // Styled server rows draw their own selection frame.
    @Inject(method = "extractSelection", at = @At("HEAD"), cancellable = true)
    private void selection(CallbackInfo ci) {
        // The world list is not matched here, so it keeps the vanilla selection highlight.
        if ((Object) this instanceof ServerSelectionList && ServerRows.enabled()) ci.cancel();
    }
}
