package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import eu.velredex.client.screenshots.ScreenshotTools;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_318;

import org.spongepowered.asm.mixin.Mixin;

/** Passes the screenshot save message through ScreenshotTools before the original callback. */
@Mixin(class_318.class)
public class ScreenshotMixin {
    @WrapMethod(method = "method_22690(Ljava/io/File;Ljava/lang/String;" +
            "Lnet/minecraft/class_276;ILjava/util/function/Consumer;)V")
    private static void saved(File directory, String name, class_276 target, int scale,
                              Consumer<class_2561> callback, Operation<Void> original) {
        original.call(directory, name, target, scale, (Consumer<class_2561>) message ->
                ScreenshotTools.saved(message, callback));
    }
}
