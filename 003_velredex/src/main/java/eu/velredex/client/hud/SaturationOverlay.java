/*
 * Draws saturation over the ten hunger slots and, when enabled, a pulsing preview of what eating
 * the held item would add. Slot positions are pushed in through slot() before render(), and until
 * then every slot sits at 0,0. draw() smooths the saturation reading through LEVEL and works out
 * the food and saturation values after eating. It then paints each slot: a faded food sprite over
 * the hunger gained, and a masked pixel pattern for saturation.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.class_10799;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4174;
import net.minecraft.class_9334;

public final class SaturationOverlay {
   /**
    * Screen positions of the ten slots, filled by slot(). Slot index 0 covers points 0 to 2 and
    * index 9 covers points 18 to 20.
    */
   private static final int[] SLOT_X = new int[10];
   private static final int[] SLOT_Y = new int[10];
   private static final AnimatedValue LEVEL = new AnimatedValue();
   /**
    * Player drawn on the previous call. When a different player object arrives, draw passes false
    * as LEVEL.update's last argument.
    */
   private static net.minecraft.class_1657 lastPlayer;
   /**
    * A 9x9 mask read as SPRITE[y].charAt(x). Every non-space character becomes one drawn pixel,
    * and each row is exactly nine characters, so charAt stays inside the row.
    */
   private static final String[] SPRITE = new String[]{
      "  GG     ", " G  G    ", "G    G   ", "G     G  ", " G    G  ", "  G   G  ", "   GGG GG", "      G G", "      GG "
   };

   private SaturationOverlay() {
   }

   public static void slot(int i, int x, int y) {
      if (i >= 0 && i < 10) {
         SLOT_X[i] = x;
         SLOT_Y[i] = y;
      }
   }

   /**
    * Fraction of slot i filled by v points, at two points per slot, clamped to 0..1. With v=7,
    * slot 2 gives 1, slot 3 gives 0.5 and slot 4 gives 0.
    */
   public static float portion(float v, int i) {
      return Math.max(0.0F, Math.min(1.0F, (v - (float)(i * 2)) / 2.0F));
   }

   public static void render(class_332 g, net.minecraft.class_1657 p) {
      if (PixoClient.on("saturation") && p == class_310.method_1551().field_1724) {
         draw(g, p);
      }
   }

   private static void draw(class_332 g, net.minecraft.class_1657 p) {
      boolean move = MenuEffects.animated();
      // The target is PixoClient.saturation() clamped to 0..20. The last argument is false when
      // menu animation is off or the player object changed.
      float sat = (float)LEVEL.update((double)Math.max(0.0F, Math.min(20.0F, PixoClient.saturation())), System.nanoTime(), move && p == lastPlayer);
      lastPlayer = p;
      float next = sat;
      int foodBase = p.method_7344().method_7586();
      int foodNext = foodBase;
      // While animated, a sine swing between 0.2 and 0.7 at 4.5 radians per second; otherwise a
      // fixed 0.65. It scales both preview alphas.
      float pulse = move ? 0.45F + 0.25F * (float)Math.sin((double)System.nanoTime() / 1.0E9 * 4.5) : 0.65F;
      if (PixoClient.bool("saturation", "food")) {
         class_4174 food = p.method_6047().method_58694(class_9334.field_50075);
         if (food == null) {
            food = p.method_6079().method_58694(class_9334.field_50075);
         }

         // next is the lower of saturation plus comp_2492 and the food level after eating, both
         // capped at 20, so the preview saturation never exceeds the resulting food level.
         if (food != null && p.method_7332(food.comp_2493())) {
            foodNext = Math.min(20, foodBase + food.comp_2491());
            next = Math.min((float)Math.min(20, p.method_7344().method_7586() + food.comp_2491()), sat + food.comp_2492());
         }
      }

      for (int i = 0; i < 10; i++) {
         int baseWidth = Math.round(portion((float)foodBase, i) * 9.0F);
         int nextWidth = Math.round(portion((float)foodNext, i) * 9.0F);
         // Only the columns gained by eating get the faded food sprite. method_44379 receives that
         // column span before the draw, and method_44380 follows it.
         if (nextWidth > baseWidth) {
            g.method_44379(SLOT_X[i] + baseWidth, SLOT_Y[i], SLOT_X[i] + nextWidth, SLOT_Y[i] + 9);
            float hungerAlpha = UiOpacity.push(g, pulse);
            g.method_52706(class_10799.field_56883, class_2960.method_60656("hud/food_full"), SLOT_X[i], SLOT_Y[i], 9, 9);
            UiOpacity.pop(g, hungerAlpha);
            g.method_44380();
         }

         // Example: sat 7 and next 10 in slot 3 give solidWidth 5 and previewWidth 9, so columns 5
         // to 8 use the pulsing alpha.
         int solidWidth = Math.round(portion(sat, i) * 9.0F);
         int previewWidth = Math.round(portion(next, i) * 9.0F);

         for (int y = 0; y < 9; y++) {
            for (int x = 0; x < previewWidth; x++) {
               char pixel = SPRITE[y].charAt(x);
               if (pixel != ' ') {
                  int alpha = x < solidWidth ? 239 : Math.round(pulse * 220.0F);
                  // Colour depends only on the row band: rows 0–2, 3–5 and 6–8 each get their own
                  // constant, and alpha is shifted into the top byte.
                  int rgb = y < 3 ? 16770394 : (y < 6 ? 16760874 : 14259477);
                  g.method_25294(SLOT_X[i] + x, SLOT_Y[i] + y, SLOT_X[i] + x + 1, SLOT_Y[i] + y + 1, alpha << 24 | rgb);
               }
            }
         }
      }
   }
}
