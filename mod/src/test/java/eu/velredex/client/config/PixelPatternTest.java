/*
 * Tests square pixel patterns stored as flat boolean arrays, whose size is the side of the square;
 * resizing must keep the drawing centred.
 */
package eu.velredex.client.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PixelPatternTest {
    @Test
    void resizingKeepsThePatternCentred() {
        boolean[] dot = new boolean[9];
        dot[4] = true;
        assertEquals(3, PixelPattern.size(dot));
        // 10 is not a perfect square, so the size is 0, the same as for null.
        assertEquals(0, PixelPattern.size(new boolean[10]));
        assertEquals(0, PixelPattern.size(null));
        boolean[] five = PixelPattern.resize(dot, 5);
        // The centre of the 3 x 3 grid, index 4, moves to index 12, the centre of 5 x 5. Shrinking
        // back, even by way of the even size 4, restores the original.
        assertTrue(five[12]);
        assertArrayEquals(dot, PixelPattern.resize(five, 3));
        assertArrayEquals(dot, PixelPattern.resize(PixelPattern.resize(dot, 4), 3));
        assertEquals(17 * 17, PixelPattern.resize(null, 17).length);
    }
}
