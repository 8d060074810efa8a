/*
 * Blurs a NativeImage in place with a separable 5-tap filter whose taps are 3 px apart, first
 * along rows, then along columns. Horizontal results sit in a 13-row ring, so the vertical pass
 * can read rows y - 6 to y + 6 after the image rows above have been overwritten.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

final class BackgroundSoftening {
  /**
   * The weights sum to 16, so each channel is divided by 16.
   */
  private static final int[] WEIGHTS = {1, 4, 6, 4, 1};
  private BackgroundSoftening() {}
  static void apply(NativeImage image) {
    int width = image.getWidth(), height = image.getHeight();
    int[] horizontal = new int[width * Math.min(height, 13)];
    int prepared = -1;
    for (int y = 0; y < height; y++) {
      // Rows up to y + 6 are filtered before row y is written, and 13 = 6 + 1 + 6 keeps row y - 6
      // in the ring.
      while (prepared < Math.min(height - 1, y + 6)) {
        int row = ++prepared;
        for (int x = 0; x < width; x++) {
          int a = 0, r = 0, g = 0, b = 0;
          for (int tap = 0; tap < 5; tap++) {
            int c = image.getPixel(Math.max(0, Math.min(width - 1, x + (tap - 2) * 3)), row);
            int w = WEIGHTS[tap];
            a += (c >>> 24) * w;
            r += ((c >>> 16) & 255) * w;
            g += ((c >>> 8) & 255) * w;
            b += (c & 255) * w;
          }
          horizontal[(row % 13) * width + x] = (a / 16) << 24 | (r / 16) << 16 | (g / 16) << 8 | b / 16;
        }
      }
      for (int x = 0; x < width; x++) {
        int a = 0, r = 0, g = 0, b = 0;
        for (int tap = 0; tap < 5; tap++) {
          int c = horizontal[(Math.max(0, Math.min(height - 1, y + (tap - 2) * 3)) % 13) * width + x];
          int w = WEIGHTS[tap];
          a += (c >>> 24) * w;
          r += ((c >>> 16) & 255) * w;
          g += ((c >>> 8) & 255) * w;
          b += (c & 255) * w;
        }
        image.setPixel(x, y, (a / 16) << 24 | (r / 16) << 16 | (g / 16) << 8 | b / 16);
      }
    }
  }
}
