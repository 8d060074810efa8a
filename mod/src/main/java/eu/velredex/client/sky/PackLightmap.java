/*
 * Builds a 16x16 lightmap texture from the pack's lightmap images for the current dimension. The
 * images are blended for rain and thunder and adjusted for night vision, darkness, gamma,
 * fullbright and boss darkening. update may run every frame but refills the texture only when the
 * level, game tick or dimension changes. view hands the texture out only while it was built for
 * the current dimension, and close releases it. The static fields are the state these three
 * methods share.
 */
package eu.velredex.client.sky;

import com.mojang.blaze3d.textures.GpuTextureView;

import eu.velredex.client.Fullbright;
import eu.velredex.client.PixoClient;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffects;

/** Dynamic 16x16 lightmap generated from local vanilla state and pack lightmap images. */
public final class PackLightmap {
   /**
    * Created on first use and reused for every later rebuild until close frees it.
    */
   private static DynamicTexture texture;
   /**
    * Kept only for an identity comparison, so a change of level forces a rebuild even within the
    * same game tick.
    */
   private static Object level;
   private static long tick = Long.MIN_VALUE;
   /**
    * Dimension the texture was last built for. MIN_VALUE marks it as not valid, which makes view
    * return null.
    */
   private static int dimension = Integer.MIN_VALUE;

   public static void update(float delta, float flicker) {
      Minecraft mc = Minecraft.getInstance();
      int dim = EnvironmentPack.dimension();
      if (EnvironmentPack.enabled("lightmap") && mc.level != null && mc.player != null) {
         Map<String, PackMath.Pixels> maps = EnvironmentPack.data().lightmaps();
         PackMath.Pixels base = maps.get("world" + dim);
         // A dimension with no "world<dim>" image leaves the texture invalid, so rendering stops
         // using it there.
         if (base == null) {
            dimension = Integer.MIN_VALUE;
         } else {
            // The texture is rebuilt at most once per game tick, plus on any level or dimension
            // change. Rain and the other inputs read in this block are sampled at that moment.
            if (level != mc.level || tick != mc.level.getGameTime() || dimension != dim) {
               tick = mc.level.getGameTime();
               level = mc.level;
               dimension = dim;
               Camera camera = mc.gameRenderer.getMainCamera();
               // Maps the sky light factor so that 0.2 or less gives 0 and higher values rise
               // steeply. For example, a factor of 0.8 gives (0.6)*7/6 = 0.7.
               double sun = PackMath.clamp((camera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, delta) - 0.2) * 7.0 / 6.0);
               double torch = PackMath.clamp(flicker + 0.5);
               double rain = mc.level.getRainLevel(delta);
               // Capping thunder at rain keeps thunder/rain within 0..1 below. Rain is always
               // above zero whenever that division runs.
               double thunder = Math.min(rain, mc.level.getThunderLevel(delta));
               // Missing weather images fall back in a chain: the rain image falls back to base,
               // and the thunder image to the rain image.
               PackMath.Pixels wet = maps.getOrDefault("world" + dim + "_rain", base);
               PackMath.Pixels storm = maps.getOrDefault("world" + dim + "_thunder", wet);
               double vision = mc.player.hasEffect(MobEffects.NIGHT_VISION) ? GameRenderer.getNightVisionScale(mc.player, delta) : (mc.player.hasEffect(MobEffects.CONDUIT_POWER) ? (double) mc.player.getWaterVision() : 0.0);
               double effect = mc.player.getEffectBlendFactor(MobEffects.DARKNESS, delta) * (Double)mc.options.darknessEffectScale().get();
               double darkness = Math.max(0.0, Math.cos((mc.player.tickCount - delta) * Math.PI * 0.025) * 0.45 * effect) * (Double)mc.options.darknessEffectScale().get();
               double gamma = Math.max(0.0, (Double)mc.options.gamma().get() - effect);
               double fullbright = Fullbright.active() ? PixoClient.number("fullbright", "strength") : 0.0;
               double darken = mc.gameRenderer.getBossOverlayWorldDarkening(delta);
               if (texture == null) {
                  texture = new DynamicTexture("Custom lightmap", 16, 16, false);
               }

               for (int sky = 0; sky < 16; sky++) {
                  for (int block = 0; block < 16; block++) {
                     // Texture x is the block light level and y is the sky light level, matching
                     // the coordinates Pixels.light expects.
                     int rainy = wet.light(block, sky, sun, torch, vision);
                     if (thunder > 0.0) {
                        rainy = PackMath.mix(rainy, storm.light(block, sky, sun, torch, vision), thunder / rain);
                     }

                     // Thunder first pulls the rain image toward the storm image, then rain pulls
                     // base toward that result. With rain 1 and thunder 0.5 the color ends halfway
                     // between the rain and thunder images.
                     int color = PackMath.mix(base.light(block, sky, sun, torch, vision), rainy, rain);
                     color = PackMath.scale(color, 1.0 - darken * 0.4);
                     color = PackMath.lightEffects(color, gamma, darkness, fullbright);
                     // Alpha is forced opaque because the PackMath helpers return colors with no
                     // alpha byte.
                     texture.getPixels().setPixel(block, sky, 0xFF000000 | color);
                  }
               }

               texture.upload();
            }
         }
      } else {
         // Invalidates the cached state, so view returns null and the next enabled update rebuilds
         // at once.
         tick = Long.MIN_VALUE;
         dimension = Integer.MIN_VALUE;
      }
   }

   /**
    * Returns null if the lightmap feature is off, no texture exists, or the texture was not built
    * for the current dimension.
    */
   public static GpuTextureView view() {
      return EnvironmentPack.enabled("lightmap") && dimension == EnvironmentPack.dimension() && texture != null ? texture.getTextureView() : null;
   }

   /**
    * Frees the GPU texture and clears all cached state, so a later update starts from scratch.
    */
   public static void close() {
      if (texture != null) {
         texture.close();
         texture = null;
      }

      level = null;
      tick = Long.MIN_VALUE;
      dimension = Integer.MIN_VALUE;
   }

   private PackLightmap() {
   }
}
