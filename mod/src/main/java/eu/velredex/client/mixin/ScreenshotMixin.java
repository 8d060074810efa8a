/*
 * Wraps Screenshot.grab so that ScreenshotTools.saved receives both the save message and the
 * caller's original callback. All other arguments reach the original method unchanged.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import eu.velredex.client.screenshots.ScreenshotTools;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Screenshot;

import org.spongepowered.asm.mixin.Mixin;

/** Passes the screenshot save message through ScreenshotTools before the original callback. */
@Mixin(Screenshot.class)
public class ScreenshotMixin {
    @WrapMethod(method = "grab(Ljava/io/File;Ljava/lang/String;" +
            "Lcom/mojang/blaze3d/pipeline/RenderTarget;ILjava/util/function/Consumer;)V")
    private static void saved(File directory, String name, RenderTarget target, int scale,
                              Consumer<Component> callback, Operation<Void> original) {
        // The original callback is only handed over, so whether and when it is invoked is up to
        // ScreenshotTools.saved.
        original.call(directory, name, target, scale, (Consumer<Component>) message ->
                ScreenshotTools.saved(message, callback));
    }
}
