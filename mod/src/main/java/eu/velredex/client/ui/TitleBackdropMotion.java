/*
 * Models a pull-to-swap backdrop: a pointer drag pulls a rope down, and releasing past a threshold
 * or with a quick flick starts a drop that switches to the next background. begin, drag and
 * release form one gesture. update must run every frame, with times in seconds: it eases x and y
 * toward a clamped target, decays idle pull, and moves the drop phase into the return phase and
 * then to idle. drop, tilt, depth and ropeOffset read the shared phaseStart (-1 when idle) to
 * produce per-frame scale, rotation, depth and rope offset.
 */
package eu.velredex.client.ui;

import eu.velredex.client.config.MenuSelection;

import java.util.function.IntUnaryOperator;

public final class TitleBackdropMotion {
  public static final int BACKGROUND_COUNT = MenuSelection.BACKGROUNDS.size();

  public static final double FALL_SECONDS = 0.52;
  public static final double DROP_SECONDS = 1.35;
  public static final double RETURN_SECONDS = 0.45;

  private final IntUnaryOperator next;
  private int selected;
  private double x;
  private double y;
  private double grabY;
  private double pull;
  private double velocity;
  private double lastDragY;
  private double lastDragTime;
  private double last = -1;
  private double phaseStart = -1;
  private boolean dragging;
  private boolean returning;

  public TitleBackdropMotion(int selected) {
    // The default successor steps forward and wraps, so with three backgrounds index 2 goes to 0.
    this(selected, index -> (index + 1) % BACKGROUND_COUNT);
  }

  public TitleBackdropMotion(int selected, IntUnaryOperator next) {
    // An out-of-range index falls back to 0; with three backgrounds, 5 becomes 0.
    this.selected = selected >= 0 && selected < BACKGROUND_COUNT ? selected : 0;
    this.next = next;
  }

  public int selected() {
    return selected;
  }

  public int incoming() {
    return next.applyAsInt(selected);
  }

  public double x() {
    return x;
  }

  public double y() {
    return y;
  }

  public double pull() {
    return pull;
  }

  public boolean dragging() {
    return dragging;
  }

  public boolean dropping() {
    return phaseStart >= 0 && !returning;
  }

  public boolean busy() {
    return phaseStart >= 0;
  }

  public boolean begin(double pointerY, double now) {
    if (busy() || dragging) return false;
    dragging = true;
    // Subtracting the current pull lets a new grab continue from the rope's present offset instead
    // of jumping.
    grabY = pointerY - pull;
    lastDragY = pointerY;
    lastDragTime = now;
    velocity = 0;
    return true;
  }

  public void drag(double pointerY, double now) {
    if (!dragging) return;
    double elapsed = now - lastDragTime;
    // A zero time step keeps the previous velocity rather than dividing by zero.
    if (elapsed > 0) velocity = (pointerY - lastDragY) / elapsed;
    lastDragY = pointerY;
    lastDragTime = now;
    // Pull stays within 0..64 however far the pointer moves.
    pull = Math.max(0, Math.min(64, pointerY - grabY));
  }

  public boolean release(double now, boolean animated) {
    if (!dragging) return false;
    dragging = false;
    // A flick needs a move within the last 0.12 s, a downward speed above 180 per second and at
    // least 12 of pull, so pull 20 at 300 per second triggers a drop even though it is below 26.
    boolean flicked = now - lastDragTime < 0.12 && velocity > 180 && pull >= 12;
    if (!(pull >= 26 || flicked)) return false;
    phaseStart = now;
    returning = false;
    // Without animation the swap happens at once and the state goes straight back to idle.
    if (!animated) {
      selected = next.applyAsInt(selected);
      phaseStart = -1;
      pull = 0;
    }
    return true;
  }

  public void cancel() {
    dragging = false;
    pull = 0;
    velocity = 0;
  }

  public boolean update(double now, double targetX, double targetY, boolean animated) {
    // The first call gets dt 0, and dt is capped at 0.1 so a stalled frame cannot overshoot.
    double dt = last < 0 ? 0 : Math.max(0, Math.min(0.1, now - last));
    last = now;
    // follow is 1 - e^(-dt/0.14); at dt 0.1 about 0.51 of the remaining gap closes.
    double follow = -Math.expm1(-dt / 0.14);
    if (animated) {
      x += (clamp(targetX) - x) * follow;
      y += (clamp(targetY) - y) * follow;
    } else {
      x = y = 0;
    }
    // Idle pull decays at rate 18 per second; a 0.1 s frame multiplies it by about 0.165.
    if (!dragging && !busy()) pull *= Math.exp(-dt * 18);
    boolean changed = false;
    if (dropping() && (!animated || now - phaseStart >= DROP_SECONDS)) {
      selected = next.applyAsInt(selected);
      returning = true;
      // Advancing by DROP_SECONDS instead of resetting to now keeps the return timed from the
      // scheduled end of the drop, even when this frame arrives late.
      phaseStart += DROP_SECONDS;
      pull = 0;
      changed = true;
    }
    // Without animation the drop and the return both finish in the same call.
    if (returning && (!animated || now - phaseStart >= RETURN_SECONDS)) {
      returning = false;
      phaseStart = -1;
    }
    return changed;
  }

  public double drop(double now) {
    if (!dropping()) return 1;
    double t = Math.max(0, now - phaseStart);
    // The fall eases in quadratically from 0 to 1 over 0.52 s; after that a decaying sine wobbles
    // the scale around 1.
    if (t < FALL_SECONDS) {
      double u = t / FALL_SECONDS;
      return u * u;
    }
    double u = landing(now);
    return 1 + 0.045 * Math.exp(-3 * u) * (1 - u) * (1 - u) * Math.sin(13 * u);
  }

  public double tilt(double now) {
    if (!dropping()) return 0;
    double t = Math.max(0, now - phaseStart);
    if (t < FALL_SECONDS) {
      double u = t / FALL_SECONDS;
      return Math.toRadians(-6 + 4 * u * u * (3 - 2 * u));
    }
    double u = landing(now);
    return Math.toRadians(-2)
        * Math.exp(-4 * u)
        * (1 - u)
        * (1 - u)
        * Math.cos(12 * u);
  }

  public double depth(double now) {
    if (!dropping()) return 1;
    double u = landing(now);
    return 1 + 0.045 * (1 - u) * (1 - u);
  }

  private double landing(double now) {
    // Maps the 0.83 s after the fall onto 0..1, clamped.
    return unit((now - phaseStart - FALL_SECONDS) / (DROP_SECONDS - FALL_SECONDS));
  }

  public double ropeOffset(double now) {
    if (dropping()) {
      // The rope snaps up to -100 within 0.16 s, fading out the pull it had at release.
      return -100 * unit((now - phaseStart) / 0.16)
          + pull * (1 - unit((now - phaseStart) / 0.16));
    }
    if (returning) {
      double u = unit((now - phaseStart) / RETURN_SECONDS);
      // While returning, the rope eases from -90 back to 0 along a cubic.
      return -90 * Math.pow(1 - u, 3);
    }
    return pull;
  }

  private static double clamp(double value) {
    // Non-finite targets count as 0 before clamping to -1..1.
    return Math.max(-1, Math.min(1, Double.isFinite(value) ? value : 0));
  }

  private static double unit(double value) {
    return Math.max(0, Math.min(1, value));
  }
}
