/*
 * Rewrites the fullscreen argument of setExclusiveFullscreen at method entry, so the method sees
 * false whenever the borderless option is on.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Turns off exclusive fullscreen while Pixo's borderless option is on. */
@Mixin(Window.class)
public class WindowMixin {
    @ModifyVariable(method = "setExclusiveFullscreen", at = @At("HEAD"), argsOnly = true)
    private boolean borderless(boolean fullscreen) {
        // With borderless on, true becomes false; false always stays false.
        return fullscreen && !PixoClient.on("borderless");
    }
}
