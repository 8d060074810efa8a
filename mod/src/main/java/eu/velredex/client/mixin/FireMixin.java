package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public class FireMixin {
    @Inject(method = "submitFire", at = @At("HEAD"))
    private static void before(PoseStack pose, SubmitNodeCollector buffers, TextureAtlasSprite sprite, CallbackInfo ci) {
        // The push happens whether or not the feature is on, so it always pairs with the pop in
        // after.
        pose.pushPose();
        if (PixoClient.on("low_fire")) {
            pose.translate(0D, -PixoClient.number("low_fire", "offset"), 0D);
            pose.scale(1F, (float) PixoClient.number("low_fire", "height"), 1F);
        }
    }

    @Inject(method = "submitFire", at = @At("RETURN"))
    private static void after(PoseStack pose, SubmitNodeCollector buffers, TextureAtlasSprite sprite, CallbackInfo ci) {
        pose.popPose();
    }

    /**
     * Replaces the literal 0xE5FFFFFF used as the fire quad color. Opacity is a percent mapped to
     * alpha, so 90 gives 229.5, which rounds to 230, and only the parsed RGB bits are kept.
     */
    @ModifyConstant(method = "buildFireQuad", constant = @Constant(intValue = 0xE5FFFFFF))
    private static int color(int vanilla) {
        if (!PixoClient.on("low_fire")) return vanilla;

        int rgb = Colors.parse(PixoClient.text("low_fire", "color"));
        return (Math.round((float) PixoClient.number("low_fire", "opacity") * 2.55F) << 24) | (rgb & 0xFFFFFF);
    }
}
