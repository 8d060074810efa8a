/*
 * Eases a value toward a target at rate 14 per second of elapsed nanoseconds. It jumps straight to
 * the target when disabled, on the first call, after a gap over one second, or once within .005.
 */
package eu.velredex.client.hud;

/** Frame-rate independent exponential motion. */
public final class AnimatedValue {
    private double value;
    private long last;

    public double update(double target, long now, boolean enabled) {
        if (!enabled || last == 0 || now - last > 1_000_000_000L) value = target;
        else {
            double dt = Math.max(0, now - last) / 1_000_000_000.0;
            value += (target - value) * (1 - Math.exp(-dt * 14));
            if (Math.abs(target - value) < .005) value = target;
        }
        last = now;
        return value;
    }
}
