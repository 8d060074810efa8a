/*
 * Tests parsing and normalising of colour strings, the chroma setting strings, and conversion
 * between packed RGB and hue, saturation and value.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

class ColorsTest {
    @Test
    void parsesAndNormalizesColourStrings() {
        assertEquals(0xFFE85D67, Colors.parse("#E85D67"));
        assertEquals(0xFFE85D67, Colors.parse(" e85d67 "));
        assertEquals("#E85D67", Colors.normalize("e85d67"));
        // Each of these strings must be rejected: null, empty, five or seven hex digits, a plus
        // sign in place of '#', non-hex digits, a chroma string with only two numbers, and one
        // with a non-numeric part.
        for (String bad : new String[] {null, "", "#12345", "#1234567", "+12345", "#GG0000", "chroma:5:1", "chroma:x:1:1"})
            assertThrows(IllegalArgumentException.class, () -> Colors.parse(bad));

        // Normalising trims, lower-cases and limits the numbers: 90 comes back as 60 and 1.5 as 1,
        // while 0.25 is kept; normalising the result again changes nothing.
        String chroma = Colors.normalize(" CHROMA:90:1.5:0.25");
        assertEquals("chroma:60:1:0.25", chroma);
        assertEquals(chroma, Colors.normalize(chroma));
        assertEquals(chroma, Colors.chroma(60, 1, 0.25f));
        assertTrue(Colors.isChroma(chroma));
        assertArrayEquals(new float[] {60, 1, 0.25f}, Colors.chromaSettings(chroma));
        // A chroma string parses to the colour it shows right now; only saturation and value are
        // fixed, so the hue is left unchecked.
        float[] now = Colors.hsv(Colors.parse(chroma));
        assertEquals(1, now[1], 0.01);
        assertEquals(0.25, now[2], 0.01);
    }

    @Test
    void everyColourRoundTripsThroughHsv() {
        // Walks all 16,777,216 RGB values; each must convert back exactly, with opaque alpha
        // added, and its hue must lie in [0, 1).
        for (int rgb = 0; rgb < 1 << 24; rgb++) {
            float[] hsv = Colors.hsv(rgb);
            if (Colors.hsv(hsv[0], hsv[1], hsv[2]) != (0xFF000000 | rgb) || hsv[0] < 0 || hsv[0] >= 1) fail(Colors.hex(rgb));
        }
        assertArrayEquals(new float[] {0, 0, 0}, Colors.hsv(0xFF000000));
        assertEquals(0xFFFF0000, Colors.hsv(1f, 1f, 1f));
        // Hue wraps, so 1 gives red like 0, and -2/3 lands on 1/3, which is green. Saturation -1
        // and value 2 are pulled into range, giving white.
        assertEquals(0xFF00FF00, Colors.hsv(-2 / 3f, 1f, 1f));
        assertEquals(0xFFFFFFFF, Colors.hsv(0.5f, -1f, 2f));
    }
}
