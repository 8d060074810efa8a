/*
 * Runs the horizontal pass one row at a time into a 13-row ring buffer, then writes the vertical
 * result back over row y. Preparation runs six rows ahead of y, so each source row is read before
 * it is overwritten.
 */
package eu.velredex.client.ui;

import net.minecraft.class_1011;

/** Separable 5-tap blur with a 3-pixel stride, applied to the image in place. */
final class BackgroundSoftening {
	/**
	 * The weights sum to 16, so dividing each channel sum by 16 keeps it within 0–255.
	 */
	private static final int[] WEIGHTS = {1, 4, 6, 4, 1};

	static void apply(class_1011 image) {
		int w = image.method_4307(), h = image.method_4323();
		int[] horizontal = new int[w * Math.min(h, 13)];
		for (int y = 0, prepared = -1; y < h; y++) {
			while (prepared < Math.min(h - 1, y + 6)) {
				int row = ++prepared;
				for (int x = 0; x < w; x++) {
					int a = 0, r = 0, g = 0, b = 0;
					for (int k = 0; k < 5; k++) {
						// Taps past the left or right edge are clamped, so they repeat the border
						// pixel.
						int c = image.method_61940(Math.max(0, Math.min(w - 1, x + (k - 2) * 3)), row), v = WEIGHTS[k];
						a += (c >>> 24) * v;
						r += (c >>> 16 & 255) * v;
						g += (c >>> 8 & 255) * v;
						b += (c & 255) * v;
					}
					horizontal[row % 13 * w + x] = (a / 16 << 24) | (r / 16 << 16) | (g / 16 << 8) | b / 16;
				}
			}
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = 0; k < 5; k++) {
					// Clamping to the image height before taking % 13 repeats the top and bottom
					// rows at the edges.
					int c = horizontal[Math.max(0, Math.min(h - 1, y + (k - 2) * 3)) % 13 * w + x], v = WEIGHTS[k];
					a += (c >>> 24) * v;
					r += (c >>> 16 & 255) * v;
					g += (c >>> 8 & 255) * v;
					b += (c & 255) * v;
				}
				image.method_61941(x, y, (a / 16 << 24) | (r / 16 << 16) | (g / 16 << 8) | b / 16);
			}
		}
	}

	private BackgroundSoftening() {
	}
}
