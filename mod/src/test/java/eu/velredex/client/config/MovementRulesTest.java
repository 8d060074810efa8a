/*
 * Tests the zoom mouse sensitivity and the multiplier applied to sprint flight speed.
 */
package eu.velredex.client.config;

import static eu.velredex.client.config.MovementRules.flightMultiplier;
import static eu.velredex.client.config.MovementRules.zoomSensitivity;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementRulesTest {
    @Test
    void zoomSlowsTheCameraByTheMagnification() {
        // With both flags set, the last argument is divided by the magnification: 1/4 = 0.25 and
        // 2/4 = 0.5. With the second flag clear, 2 comes back as 2.0 and 9 comes back held to 4.0.
        // A NaN magnification leaves 1.0.
        assertEquals(1.0, zoomSensitivity(false, true, 4, 2));
        assertEquals(0.25, zoomSensitivity(true, true, 4, 1));
        assertEquals(0.5, zoomSensitivity(true, true, 4, 2));
        assertEquals(2.0, zoomSensitivity(true, false, 4, 2));
        assertEquals(4.0, zoomSensitivity(true, false, 4, 9));
        assertEquals(1.0, zoomSensitivity(true, true, Double.NaN, 1));
    }

    @Test
    void onlySprintFlightOfAPlayerAllowedToFlyIsBoosted() {
        // A false third, fourth or fifth flag keeps the multiplier at 1, and a requested 40 comes
        // back capped at 10.
        assertEquals(2.5f, flightMultiplier(true, false, true, true, true, 2.5));
        assertEquals(1f, flightMultiplier(true, true, true, true, false, 2.5));
        assertEquals(1f, flightMultiplier(true, false, false, true, true, 2.5));
        assertEquals(1f, flightMultiplier(true, true, true, false, true, 2.5));
        assertEquals(10f, flightMultiplier(true, true, true, true, true, 40));
    }
}
