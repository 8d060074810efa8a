package eu.velredex.client.performance;

import java.util.Arrays;

/**
 * Gives every fully transparent pixel the colour of its nearest visible pixel (four-neighbour steps), keeping
 * alpha 0, so filtered and mipmapped edges do not bleed dark fringes. Pixels with no visible pixel become 0.
 */
public final class TransparentPixels {
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Works on pixels with alpha in the top byte, row by row; true if any transparent pixel changed. */
    public static boolean solidify(int[] pixels, int width, int height) {
        // The long product cannot overflow, so a width and height too large for the array leave it
        // untouched.
        if (pixels == null || width <= 0 || height <= 0 || (long) width * height > pixels.length) return false;
        int count = width * height;
        // With no transparent pixel there is nothing to fill, so the work arrays are never
        // allocated.
        if (Arrays.stream(pixels, 0, count).allMatch(pixel -> pixel >>> 24 != 0)) return false;
        int[] distance = new int[count], nearest = new int[count], queue = new int[count];
        Arrays.fill(distance, Integer.MAX_VALUE);
        int head = 0, tail = 0;
        // Visible pixels are the sources, column by column; that order settles ties between equally near ones.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) {
                int i = x + y * width;
                if (pixels[i] >>> 24 != 0) { distance[i] = 0; nearest[i] = pixels[i]; queue[tail++] = i; }
            }
        // Breadth-first over unit steps, so a distance is final when first set, each pixel is
        // queued at most once, and count slots are enough.
        while (head < tail) {
            int i = queue[head++], x = i % width, y = i / width;
            for (int[] step : STEPS) {
                int nx = x + step[0], ny = y + step[1];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                int n = nx + ny * width;
                if (distance[n] > distance[i] + 1) { distance[n] = distance[i] + 1; nearest[n] = nearest[i]; queue[tail++] = n; }
            }
        }
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            if (pixels[i] >>> 24 != 0) continue;
            // Only the RGB is copied, so alpha stays 0. With no visible pixel at all, nearest
            // stays 0 and every pixel becomes 0.
            int solid = nearest[i] & 0xFFFFFF;
            changed |= pixels[i] != solid;
            pixels[i] = solid;
        }
        return changed;
    }
    private TransparentPixels() {}
}
