/*
 * Reads the icon's dimensions before decoding, so oversized images are refused early. It decodes
 * the first image with the first matching ImageIO reader. Small squares are enlarged by
 * nearest-neighbour sampling, and larger ones are shrunk by alpha-weighted box averaging.
 */
package eu.velredex.client.packs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Decodes a downloaded pack icon (PNG, JPEG, GIF or BMP) off the render thread into a 24 x 24 ARGB thumbnail. */
public final class PackImageDecoder {
    static final int SIZE = 24;

    /** Row-major ARGB; the image is cropped to its centre square, each thumbnail pixel averaging the pixels it covers
     *  (small icons are enlarged pixel by pixel). */
    public static int[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage image;
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) throw new IOException("Unsupported pack icon");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // Width and height come from the header, so an image over 4096 on either side is
                // refused before its pixels are decoded.
                if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new IOException("Pack icon size");
                image = reader.read(0);
            } finally { reader.dispose(); }
        }
        int side = Math.min(image.getWidth(), image.getHeight()), left = (image.getWidth() - side) / 2, top = (image.getHeight() - side) / 2;
        int[] pixels = new int[SIZE * SIZE];
        if (side < SIZE) {
            int[] source = image.getRGB(left, top, side, side, null, 0, side);
            // For side 16, thumbnail pixel i = 25 (row 1, column 1) maps to row 1 * 16 / 24 = 0
            // and column 0, which is source pixel 0. Each source pixel fills one or two thumbnail
            // rows and columns.
            for (int i = 0; i < pixels.length; i++) pixels[i] = source[i / SIZE * side / SIZE * side + i % SIZE * side / SIZE];
            return pixels;
        }
        // Five longs per cell: the alpha sum, red, green and blue each weighted by alpha, and the
        // pixel count.
        long[] sum = new long[SIZE * SIZE * 5];
        int[] row = new int[side];
        for (int y = 0; y < side; y++) {
            image.getRGB(left, top + y, side, 1, row, 0, side);
            // y * SIZE / side maps every source row into 0..23, because y < side.
            int ty = y * SIZE / side;
            for (int x = 0; x < side; x++) {
                int argb = row[x], a = argb >>> 24, cell = (ty * SIZE + x * SIZE / side) * 5;
                sum[cell] += a; sum[cell + 1] += (argb >> 16 & 255) * a; sum[cell + 2] += (argb >> 8 & 255) * a; sum[cell + 3] += (argb & 255) * a; sum[cell + 4]++;
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            long a = sum[i * 5], n = sum[i * 5 + 4];
            if (n == 0 || a == 0) continue;
            // Colours are divided by the alpha sum, so transparent pixels do not darken edges. For
            // example, an opaque red pixel and a transparent one give alpha round(255 / 2) = 128
            // and red 255. Cells with no visible pixel stay 0.
            pixels[i] = (int) Math.round((double) a / n) << 24 | (int) (sum[i * 5 + 1] / a) << 16 | (int) (sum[i * 5 + 2] / a) << 8 | (int) (sum[i * 5 + 3] / a);
        }
        return pixels;
    }

    private PackImageDecoder() {}
}
