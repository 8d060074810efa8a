/*
 * Small helpers for parsing pack properties and for color math on packed 0xRRGGBB ints. time,
 * Fade, ranges, includes, weather and number turn property text into day-cycle ticks, fade curves,
 * integer ranges and weather weights, throwing IllegalArgumentException on bad input. mix, add,
 * scale and lightEffects work on each 8-bit channel and drop the alpha byte. Pixels samples an
 * image with its coordinates clamped to the edges, including the additive sun and torch lookup
 * used to build lightmaps.
 */
package eu.velredex.client.sky;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic conversions used by the environment pack importer and renderer hooks. */
public final class PackMath {
   public static double clamp(double n) {
      return Math.max(0.0, Math.min(1.0, n));
   }

   /**
    * Converts "HH:MM" to day ticks, where 06:00 is tick 0. For example, 12:30 gives 6000+500 =
    * 6500 and 00:00 gives floorMod(-6000) = 18000.
    */
   public static int time(String text) {
      String[] parts = text.trim().split(":");
      if (parts.length != 2) {
         throw new IllegalArgumentException("Expected HH:MM");
      } else {
         int h = Integer.parseInt(parts[0]);
         int m = Integer.parseInt(parts[1]);
         if (h >= 0 && h <= 23 && m >= 0 && m <= 59) {
            return Math.floorMod((h - 6) * 1000 + m * 1000 / 60, 24000);
         } else {
            throw new IllegalArgumentException("Invalid time");
         }
      }
   }

   public record Fade(int start, int full, int out, int end) {
      /**
       * Returns null when none of the four keys is present. Otherwise startFadeIn, endFadeIn and
       * endFadeOut are required, since a missing one reaches time as "" and fails the HH:MM check.
       */
      public static PackMath.Fade parse(Properties p) {
         if (!p.containsKey("startFadeIn") && !p.containsKey("endFadeIn") && !p.containsKey("startFadeOut") && !p.containsKey("endFadeOut")) {
            return null;
         } else {
            int a = PackMath.time(p.getProperty("startFadeIn", ""));
            int b = PackMath.time(p.getProperty("endFadeIn", ""));
            int d = PackMath.time(p.getProperty("endFadeOut", ""));
            int c = p.containsKey("startFadeOut")
               ? PackMath.time(p.getProperty("startFadeOut"))
               : Math.floorMod(d - Math.floorMod(b - a, 24000), 24000);
            // The four forward gaps add up to exactly 24000 only when the times are in cyclic
            // order. For example, 22000, 0, 12000 and 14000 give 2000+12000+2000+8000.
            int sum = Math.floorMod(b - a, 24000)
               + Math.floorMod(c - b, 24000)
               + Math.floorMod(d - c, 24000)
               + Math.floorMod(a - d, 24000);
            if (sum != 24000) {
               throw new IllegalArgumentException("Fade times must follow one daily cycle");
            } else {
               return new PackMath.Fade(a, b, c, d);
            }
         }
      }

      /**
       * Returns a weight from 0 to 1: linear rise from start to full, 1 until out, linear fall
       * until end, then 0. With the times above, tick 23000 gives t=1000 and a weight of 0.5.
       */
      public double value(double ticks) {
         double t = ((ticks - this.start) % 24000.0 + 24000.0) % 24000.0;
         int rise = Math.floorMod(this.full - this.start, 24000);
         int plateau = rise + Math.floorMod(this.out - this.full, 24000);
         int fall = Math.floorMod(this.end - this.out, 24000);
         if (t < rise) {
            return t / rise;
         } else if (t < plateau) {
            return 1.0;
         } else {
            return t < plateau + fall ? 1.0 - (t - plateau) / fall : 0.0;
         }
      }
   }

   /**
    * Accepts a single number or "a-b", and each bound may sit in parentheses so negative bounds
    * stay readable. For example, "(-10)-(-2)" gives [-10,-2].
    */
   private static final Pattern RANGE = Pattern.compile("\\(?(-?\\d+)\\)?(?:-\\(?(-?\\d+)\\)?)?");

   /**
    * A null or blank value gives an empty list, which includes treats as "no restriction".
    */
   public static List<int[]> ranges(String value) {
      if (value != null && !value.isBlank()) {
         ArrayList<int[]> result = new ArrayList<>();

         for (String part : value.trim().split("\\s+")) {
            Matcher m = RANGE.matcher(part);
            if (!m.matches()) {
               throw new IllegalArgumentException("Invalid range " + part);
            }

            int a = Integer.parseInt(m.group(1));
            int b = m.group(2) == null ? a : Integer.parseInt(m.group(2));
            // Bounds are inclusive and must be in ascending order.
            if (a > b) {
               throw new IllegalArgumentException("Reversed range");
            }

            result.add(new int[]{a, b});
         }

         return List.copyOf(result);
      } else {
         return List.of();
      }
   }

   public static boolean includes(List<int[]> ranges, long n) {
      if (ranges.isEmpty()) {
         return true;
      } else {
         for (int[] r : ranges) {
            if (n >= r[0] && n <= r[1]) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Splits the weather into clear (1-rain), rain only (rain-thunder) and thunder parts, which add
    * up to 1. The result sums the accepted parts. For example, rain 0.8 and thunder 0.3 with only
    * "rain" accepted give 0.5.
    */
   public static double weather(Set<String> accepted, double rain, double thunder) {
      rain = clamp(rain);
      thunder = Math.min(rain, clamp(thunder));
      return (accepted.contains("clear") ? 1.0 - rain : 0.0)
         + (accepted.contains("rain") ? rain - thunder : 0.0)
         + (accepted.contains("thunder") ? thunder : 0.0);
   }

   /**
    * A missing key yields the fallback. Malformed text throws NumberFormatException, and NaN or
    * infinity throws IllegalArgumentException naming the key.
    */
   public static double number(Properties p, String key, double fallback) {
      double d = Double.parseDouble(p.getProperty(key, Double.toString(fallback)));
      if (!Double.isFinite(d)) {
         throw new IllegalArgumentException(key);
      } else {
         return d;
      }
   }

   /**
    * Interpolates each channel linearly and rounds it: t=0 gives a and t=1 gives b.
    */
   public static int mix(int a, int b, double t) {
      int result = 0;

      for (int s : new int[]{0, 8, 16}) {
         result |= (int)Math.round((a >> s & 0xFF) * (1.0 - t) + (b >> s & 0xFF) * t) << s;
      }

      return result;
   }

   public record Pixels(int width, int height, int[] rgb) {
      public int at(int x, int y) {
         // Out-of-range coordinates read the nearest edge pixel. The image is stored row by row
         // and the alpha byte is masked off.
         return this.rgb[Math.max(0, Math.min(this.height - 1, y)) * this.width + Math.max(0, Math.min(this.width - 1, x))] & 16777215;
      }

      public int column(double fraction, int y) {
         double x = PackMath.clamp(fraction) * (this.width - 1);
         // Interpolates between pixel x and x+1. At the right edge, at clamps x+1 back onto the
         // last pixel.
         return PackMath.mix(this.at((int)x, y), this.at((int)x + 1, y), x - (int)x);
      }

      /**
       * A 16x16 image is read directly at (block, sky). Larger images hold sky rows 0-15, sampled
       * horizontally by sun, and block rows 16-31, sampled by torch, and the two are added. A
       * height of 64 or more adds night-vision rows 32-63.
       */
      public int light(int block, int sky, double sun, double torch, double vision) {
         int normal = this.width != 16 || this.height != 16
            ? PackMath.add(this.column(sun, sky), this.column(torch, 16 + block))
            : this.at(block, sky);
         if (vision <= 0.0) {
            return normal;
         } else if (this.height >= 64) {
            return PackMath.mix(normal, PackMath.add(this.column(sun, 32 + sky), this.column(torch, 48 + block)), vision);
         } else {
            int max = Math.max(normal >> 16 & 0xFF, Math.max(normal >> 8 & 0xFF, normal & 0xFF));
            // Without night-vision rows, the color is brightened until its strongest channel
            // reaches 255, then blended by vision. For example, (64,32,16) becomes (255,128,64) at
            // vision 1.
            return max == 0 ? normal : PackMath.mix(normal, PackMath.scale(normal, 255.0 / max), vision);
         }
      }
   }

   /**
    * Adds each channel and caps it at 255.
    */
   public static int add(int a, int b) {
      int result = 0;

      for (int s : new int[]{0, 8, 16}) {
         result |= Math.min(255, (a >> s & 0xFF) + (b >> s & 0xFF)) << s;
      }

      return result;
   }

   /**
    * Multiplies each channel and clamps it to 0..255. For example, 0x804020 scaled by 0.5 gives
    * 0x402010.
    */
   public static int scale(int rgb, double factor) {
      int r = 0;

      for (int s : new int[]{0, 8, 16}) {
         r |= (int)Math.round(clamp((rgb >> s & 0xFF) / 255.0 * factor) * 255.0) << s;
      }

      return r;
   }

   /**
    * Per channel: subtracts dark, blends toward the curve 1-(1-c)^4 by gamma, then toward white by
    * fullbright. For example, c=0.5 with gamma 1 gives 0.9375.
    */
   public static int lightEffects(int rgb, double gamma, double dark, double fullbright) {
      int r = 0;

      for (int s : new int[]{0, 8, 16}) {
         double c = clamp((rgb >> s & 0xFF) / 255.0 - dark);
         double g = 1.0 - Math.pow(1.0 - c, 4.0);
         c += (g - c) * clamp(gamma);
         c += (1.0 - c) * clamp(fullbright);
         r |= (int)Math.round(c * 255.0) << s;
      }

      return r;
   }

   private PackMath() {
   }
}
