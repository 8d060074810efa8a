/*
 * Intercepts the element that submitColoredRectangle adds to the GuiRenderState and passes it
 * through PixelGeometry.replace first. Whatever replace returns is what gets queued.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.ui.PixelGeometry;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GuiGraphicsExtractor.class)
public class GeometryBatchMixin {
    @WrapOperation(method = "submitColoredRectangle", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;addGuiElement(Lnet/minecraft/client/renderer/state/gui/GuiElementRenderState;)V"))
    private void batch(GuiRenderState batcher, GuiElementRenderState geometry, Operation<Void> original) {
        // The original call still runs once, with the replaced element in place of the one built.
        original.call(batcher, PixelGeometry.replace(geometry));
    }
}
