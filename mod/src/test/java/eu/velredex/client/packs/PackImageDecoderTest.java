/*
 * Builds a 96x48 PNG with a red left half and a blue right half, and checks that
 * PackImageDecoder.thumbnail turns it into 24x24 ARGB pixels from the centre square, and rejects
 * bytes that are no image.
 */
package eu.velredex.client.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PackImageDecoderTest {
    @Test
    void shrinksTheCentreSquareOfAnIconTo24Pixels() throws IOException {
        BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 96; x++) image.setRGB(x, y, x < 48 ? 0xFFFF0000 : 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        int[] pixels = PackImageDecoder.thumbnail(png.toByteArray());
        // 576 is 24 times 24.
        assertEquals(576, pixels.length);
        // The centre square spans x 24 to 71 and turns blue at 48, so the first row starts red and
        // ends blue at index 23.
        assertEquals(0xFFFF0000, pixels[0]);
        assertEquals(0xFF0000FF, pixels[23]);
        // Three bytes that are no image must raise IOException.
        assertThrows(IOException.class, () -> PackImageDecoder.thumbnail(new byte[] {1, 2, 3}));
    }
}
