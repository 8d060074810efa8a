package eu.velredex.client.config;

/** The custom crosshair grid: a square of 3 x 3 to 17 x 17 pixels stored row by row. */
public final class PixelPattern {
    /** The side of the grid, or 0 if the array is no valid grid. */
    public static int size(boolean[] pixels) {
        int size = pixels == null ? 0 : (int) Math.round(Math.sqrt(pixels.length));
        // Rounding the root and then squaring rejects non-square lengths: 50 rounds to 7, but 49
        // is not 50.
        return size >= 3 && size <= 17 && size * size == pixels.length ? size : 0;
    }

    /** A new grid of {@code size} with the old pattern centred on it (cut at the edges when it shrinks). */
    public static boolean[] resize(boolean[] pixels, int size) {
        if (size < 3 || size > 17) throw new IllegalArgumentException("Grid size must be 3 to 17");
        boolean[] resized = new boolean[size * size];
        // The offset is negative when shrinking: 17 to 3 gives -7, so only old cells 7..9 are
        // copied. An invalid old grid gives 0 and an empty result.
        int old = size(pixels), offset = (size - old) / 2;
        for (int y = 0; y < old; y++)
            for (int x = 0; x < old; x++)
                if (x + offset >= 0 && x + offset < size && y + offset >= 0 && y + offset < size)
                    resized[(y + offset) * size + x + offset] = pixels[y * old + x];
        return resized;
    }
    private PixelPattern() {}
}
