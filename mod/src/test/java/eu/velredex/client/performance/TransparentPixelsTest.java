/*
 * Checks that TransparentPixels.solidify gives each transparent pixel the RGB of the nearest
 * visible pixel, keeping its alpha at 0. It returns true only when it changed something, including
 * images with no visible or no transparent pixel.
 */
package eu.velredex.client.performance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransparentPixelsTest {
    /**
     * B has alpha 0x80, so a half-transparent pixel still counts as visible and lends its colour.
     */
    private static final int A = 0xFF112233, B = 0x80445566;

    @Test
    void transparentPixelsTakeTheNearestVisibleColour() {
        int[] image = {A, 0x00FFFFFF, 0, 0, 0, B};
        // In the 3x2 grid, index 1 and index 3 sit beside A, while index 2 and index 4 are closer
        // to B.
        assertTrue(TransparentPixels.solidify(image, 3, 2));
        assertArrayEquals(new int[] {A, 0x112233, 0x445566, 0x112233, 0x445566, B}, image);
        // A second pass finds nothing to change.
        assertFalse(TransparentPixels.solidify(image, 3, 2));

        int[] tie = {A, 0, B};
        TransparentPixels.solidify(tie, 3, 1);
        // The middle pixel is as far from A as from B and takes A, the earlier one.
        assertArrayEquals(new int[] {A, 0x112233, B}, tie);
    }

    @Test
    void imagesWithoutVisibleOrTransparentPixels() {
        int[] empty = {0x00FFFFFF, 0, 0x00000001, 0};
        assertTrue(TransparentPixels.solidify(empty, 2, 2));
        // With no visible pixel, every transparent pixel becomes 0, which counts as a change.
        assertArrayEquals(new int[4], empty);
        int[] solid = {A, B};
        assertFalse(TransparentPixels.solidify(solid, 2, 1));
        assertArrayEquals(new int[] {A, B}, solid);
    }
}
