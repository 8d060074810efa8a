/*
 * Replaces the three RGB values Sodium passes to setFullThemeRGB while building its full config,
 * so its option screens use the PixelStyle gold, white and muted colours.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;

import net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = SodiumConfigBuilder.class, remap = false)
public class SodiumConfigStyleMixin {
    @ModifyArgs(method = "buildFullConfig", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/config/structure/ColorThemeBuilder;setFullThemeRGB(III)Lnet/caffeinemc/mods/sodium/api/config/structure/ColorThemeBuilder;"))
    private void palette(Args args) {
        // Each of the call's three int arguments is overwritten in order, which discards Sodium's
        // own values for every one.
        args.set(0, PixelStyle.GOLD); args.set(1, PixelStyle.WHITE); args.set(2, PixelStyle.MUTED);
    }
}
