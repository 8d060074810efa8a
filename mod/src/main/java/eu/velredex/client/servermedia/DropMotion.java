/*
 * Turns a seed and a time into a head's horizontal position, bob and facing, so the same seed
 * always traces the same looping path.
 */
package eu.velredex.client.servermedia;

/** Deterministic, seed-based wandering motion for friend heads. */
public final class DropMotion {
    public record Pose(double x, double bob, boolean left) {
    }

    public static Pose at(long seed, double seconds, double span) {
        // The low 16 bits choose the starting phase, and the next 8 bits choose a speed from 0.19
        // to 0.35 radians per second.
        double phase = (seed & 0xFFFFL) / 65535.0 * Math.PI * 2.0;
        double speed = .19 + ((seed >>> 16) & 0xFFL) / 255.0 * .16;
        double angle = seconds * speed + phase;
        // x swings across 0..span, and left is true while x is decreasing, that is while the
        // cosine of the angle is negative.
        return new Pose(Math.max(0.0, span) * (.5 + .5 * Math.sin(angle)), Math.sin(seconds * 2.6 + phase) * 1.5,
                Math.cos(angle) < 0.0);
    }

    private DropMotion() {
    }
}
