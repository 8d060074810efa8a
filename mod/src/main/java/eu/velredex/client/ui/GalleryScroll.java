/*
 * Animates a scroll position toward a clamped target. Each change records the position currently
 * shown as the start, along with the call time, and value eases from there to the target over
 * DURATION, measured in the same units as the passed times.
 */
package eu.velredex.client.ui;

/** Smooth target-and-interpolate scrolling for a bounded gallery. */
final class GalleryScroll
{
    static final long DURATION = 180_000_000L;
    private double from;
    private double target;
    private double maximum;
    private long started;

    void range(double max)
    {
        // Negative maxima become 0, and both endpoints are pulled into the new range.
        this.maximum = Math.max(0.0, max);
        this.from = Math.clamp(this.from, 0.0, this.maximum);
        this.target = Math.clamp(this.target, 0.0, this.maximum);
    }

    double maximum()
    {
        return this.maximum;
    }

    double value(long now, boolean animated)
    {
        if (!animated) this.from = this.target;
        return this.from + (this.target - this.from)
            * Transition.ease((now - this.started) / (float) DURATION);
    }

    void by(double delta, long now, boolean animated)
    {
        if (!Double.isFinite(delta)) return;
        double next = Math.clamp(this.target + delta, 0.0, this.maximum);
        if (next == this.target) return;
        // Starting from the displayed position lets a change made mid-animation continue without a
        // jump.
        this.from = value(now, animated);
        this.target = next;
        this.started = now;
        if (!animated) this.from = this.target;
    }

    void jump(double position)
    {
        if (!Double.isFinite(position)) return;
        this.from = this.target = Math.clamp(position, 0.0, this.maximum);
    }
}
