/*
 * Holds one pack color source and turns temperature, rainfall, a biome column and a position into
 * an 0xRRGGBB color.
 */
package eu.velredex.client.sky;

public record Palette(String format, PackMath.Pixels pixels, int color, int offset, int variance, String blocks) {
   public int sample(double temperature, double rainfall, int biome, int x, int y, int z) {
      if (this.format.equals("fixed")) {
         return this.color;
      } else if (this.format.equals("grid")) {
         long hash = x * 3129871L ^ z * 116129781L;
         hash = hash * hash * 42317861L + hash * 11L;
         // Hashing x and z shifts the sampled row by up to plus or minus variance.
         int dy = this.variance == 0 ? 0 : Math.floorMod(hash >> 16, this.variance * 2 + 1) - this.variance;
         return this.pixels.at(Math.floorMod(biome, this.pixels.width()), y - this.offset + dy);
      } else {
         double t = PackMath.clamp(temperature);
         double h = PackMath.clamp(rainfall) * t;
         // Temperature picks the column; rainfall times temperature picks the row.
         return this.pixels.at((int)((1.0 - t) * 255.0), (int)((1.0 - h) * 255.0));
      }
   }
}
