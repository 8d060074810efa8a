package eu.velredex.client.ui;

/** Converts sustained rope movement into sparse mechanical ticks. */
public final class RopeRatchet {
    private double lastTime, lastTick = -1.0, previous, distance;

    public void begin(double pull, double now) {
        previous = pull;
        lastTime = now;
        // -1 marks that there has been no tick yet, so the first tick skips the 35 ms wait.
        lastTick = -1.0;
        distance = 0.0;
    }

    /** Pitch, or 0 when accumulated movement is too small/soon for another click. */
    public float move(double pull, double now) {
        double travel = Math.abs(pull - previous);
        double dt = now - lastTime;
        previous = pull;
        lastTime = now;
        if (dt <= 0.0 || travel == 0.0) return 0.0F;

        distance += travel;
        // A tick needs at least 3 units of travel and 35 ms since the previous tick.
        if (distance < 3.0 || lastTick >= 0.0 && now - lastTick < 0.035) return 0.0F;
        distance = 0.0;
        lastTick = now;
        // Pitch runs from 0.8 to 1.8 with the speed of this step. 4 units in 0.02 s is 200/s,
        // giving about 1.51.
        return (float) (0.8 + Math.min(1.0, travel / dt / 280.0));
    }
}
