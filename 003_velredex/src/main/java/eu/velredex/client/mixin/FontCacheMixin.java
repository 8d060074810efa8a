package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.ui.CustomFont;
import eu.velredex.client.ui.TextCache;

import net.minecraft.class_378;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_378.class)
public class FontCacheMixin {
    @Inject(method = {"method_51614", "method_57024"}, at = @At("TAIL"))
    private void invalidate(CallbackInfo callback) {
        CustomFont.loaded();
        TextCache.clear();
        AnimatedCapes.invalidate();
    }
}
