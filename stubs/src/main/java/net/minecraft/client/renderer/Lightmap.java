// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffects;

/**
 * The 16x16 light texture: block light (x) by sky light (y), each texel the brightness of that light as grey.
 * Built again each frame in a world from the daylight at the camera, rain and thunder, night vision, the darkness
 * effect, the brightness option and boss fights darkening the world: a texel is the brighter of its block light and
 * its sky light by daylight, lifted by night vision and the brightness option, then darkened. Torches don't flicker
 * here, so the flicker stays 0.
 */
public class Lightmap {
    private final GpuTexture texture = new GpuTexture("Light Texture", 16, 16);
    private final GpuTextureView textureView = new GpuTextureView(texture);
    private final NativeImage pixels = new NativeImage(16, 16, false);
    private float blockLightRedFlicker;

    public void updateLightTexture(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null) return;
        float weather = 1F - mc.level.getRainLevel(partialTick) * 0.2F - mc.level.getThunderLevel(partialTick) * 0.2F;
        float daylight = mc.gameRenderer.getMainCamera().attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partialTick) * weather;
        float vision = player.hasEffect(MobEffects.NIGHT_VISION) ? GameRenderer.getNightVisionScale(player, partialTick) : 0F;
        float darkness = player.getEffectBlendFactor(MobEffects.DARKNESS, partialTick) * mc.options.darknessEffectScale().get().floatValue();
        float gamma = Math.max(0F, mc.options.gamma().get().floatValue() - darkness);
        float darken = (1F - mc.gameRenderer.getBossOverlayWorldDarkening(partialTick) * 0.4F) * (1F - darkness * 0.75F);
        for (int sky = 0; sky < 16; sky++) for (int block = 0; block < 16; block++) {
            float light = Math.max(block / 15F * (1F + blockLightRedFlicker), sky / 15F * daylight);
            light += (1F - light) * vision;
            light += (1F - light) * gamma * 0.2F;
            int grey = Math.round(Math.clamp(light * darken, 0F, 1F) * 255F);
            // Same grey in all three channels; Minecraft tints block and sky light, so its
            // lightmap is not grey.
            pixels.setPixel(block, sky, 0xFF000000 | grey * 0x010101);
        }
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
    }

    public GpuTextureView getTextureView() { return textureView; }
}
