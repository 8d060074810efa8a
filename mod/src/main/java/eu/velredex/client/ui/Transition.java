/*
 * Eases a float toward 1 when visible and toward 0 when hidden, using an ease-out curve over a
 * duration given in milliseconds and timed in nanoseconds.
 */
package eu.velredex.client.ui;

public final class Transition {
  private final long defaultMilliseconds;
  private float from;
  private float target;
  private long started;
  private long duration;

  public Transition(long milliseconds) {
    defaultMilliseconds = milliseconds;
    // Duration is held in nanoseconds to match now.
    duration = milliseconds * 1_000_000L;
  }

  public float update(boolean visible, long now, boolean animated) {
    return update(visible, now, animated, defaultMilliseconds);
  }

  public float update(boolean visible, long now, boolean animated, long milliseconds) {
    float next = visible ? 1 : 0;
    if (!animated) {
      from = target = next;
      started = now;
      return next;
    }
    // Retargeting starts from the current value, so reversing mid-fade continues without a jump;
    // the duration is at least 1 ms.
    if (next != target) {
      from = value(now);
      duration = Math.max(1, milliseconds) * 1_000_000L;
      target = next;
      started = now;
    }
    return value(now);
  }

  public float value(long now) {
    // For example, 150 ms into a 300 ms fade gives t 0.5 and an eased value of 0.875.
    float t = Math.max(0, Math.min(1, (float) (now - started) / duration));
    return from + (target - from) * easeOut(t);
  }

  public void reset() {
    from = target = 0;
    started = 0;
  }

  public static float ease(float t) {
    t = Math.max(0, Math.min(1, t));
    // Smoothstep; ease(0.5) is 0.5.
    return t * t * (3 - 2 * t);
  }

  public static float easeOut(float t) {
    t = Math.max(0, Math.min(1, t));
    float remaining = 1 - t;
    return 1 - remaining * remaining * remaining;
  }
}
