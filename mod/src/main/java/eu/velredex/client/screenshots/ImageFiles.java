/*
 * Screenshot image file helpers. Crop turns a drag rectangle given as fractions of the image size
 * into a pixel rectangle, thumbnail decodes a downsampled preview, and crop writes the selected
 * region next to the source as a new PNG. crop reads the whole image, computes the rectangle with
 * fromDrag using the real image size, then claims the first free "-crop" file name. Both methods
 * throw IOException when no ImageIO reader or writer handles the data.
 */
package eu.velredex.client.screenshots;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageFiles {
    public record Crop(int x, int y, int width, int height) {
        /**
         * Corners may come in any order because min and max sort them, and fractions outside 0..1
         * are clamped. Floor on the left and top and ceil on the right and bottom cover every
         * touched pixel: for width 100 with x0=0.254 and x1=0.1, left is 10, right is 26, and the
         * width is 16.
         */
        public static Crop fromDrag(double x0, double y0, double x1, double y1, int imageWidth, int imageHeight) {
            int left = (int) Math.floor(Math.clamp(Math.min(x0, x1), 0, 1) * imageWidth);
            int top = (int) Math.floor(Math.clamp(Math.min(y0, y1), 0, 1) * imageHeight);
            int right = (int) Math.ceil(Math.clamp(Math.max(x0, x1), 0, 1) * imageWidth);
            int bottom = (int) Math.ceil(Math.clamp(Math.max(y0, y1), 0, 1) * imageHeight);
            // A zero-sized drag still yields at least one pixel inside the image.
            left = Math.min(left, imageWidth - 1);
            top = Math.min(top, imageHeight - 1);
            return new Crop(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        }
    }

    /**
     * The step is the integer ratio of the longest side to maxSide, rounded down, and images no
     * larger than maxSide get step 1 and decode at full size. For example, 1920x1080 with maxSide
     * 256 gives step 7, so the result is 275x155.
     */
    public static BufferedImage thumbnail(Path file, int maxSide) throws IOException {
        try (ImageInputStream raw = ImageIO.createImageInputStream(file.toFile())) {
            Iterator<ImageReader> iter = ImageIO.getImageReaders(raw);
            if (!iter.hasNext()) throw new IOException("Unsupported image");
            ImageReader reader = iter.next();
            // The finally disposes the reader whether or not the read succeeds; the enclosing
            // try-with-resources then closes the stream.
            try {
                reader.setInput(raw);
                int largest = Math.max(reader.getWidth(0), reader.getHeight(0));
                int step = Math.max(1, largest / maxSide);
                ImageReadParam params = reader.getDefaultReadParam();
                params.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, params);
            } finally { reader.dispose(); }
        }
    }

    public static Path crop(Path source, double x0, double y0, double x1, double y1) throws IOException {
        BufferedImage image = ImageIO.read(source.toFile());
        if (image == null) throw new IOException("Cannot read image");
        Crop crop = Crop.fromDrag(x0, y0, x1, y1, image.getWidth(), image.getHeight());
        // Only a trailing ".png" is removed, ignoring case: "shot.PNG" becomes "shot-crop", while
        // "a.jpg" becomes "a.jpg-crop".
        String base = source.getFileName().toString().replaceFirst("(?i)\\.png$", "") + "-crop";
        for (int i = 1; ; i++) {
            // The candidates are base.png, then base-2.png, base-3.png and so on; the loop has no
            // upper bound.
            Path out = source.resolveSibling(base + (i == 1 ? "" : "-" + i) + ".png");
            // CREATE_NEW checks for an existing file and creates the new one in a single step.
            // FileAlreadyExistsException moves on to the next index, so an existing file is never
            // overwritten.
            try (OutputStream data = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW)) {
                if (!ImageIO.write(image.getSubimage(crop.x(), crop.y(), crop.width(), crop.height()), "png", data)) {
                    throw new IOException("No PNG writer");
                }
            } catch (FileAlreadyExistsException ignored) { continue; }
            return out;
        }
    }

    private ImageFiles() {}
}
