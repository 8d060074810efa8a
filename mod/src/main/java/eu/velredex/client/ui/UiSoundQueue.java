/*
 * Collapses a frame's sound requests into one cue and plays at most one cue per 40 ms.
 */
package eu.velredex.client.ui;

final class UiSoundQueue {
  private static final long MIN_GAP = 40_000_000L;

  enum Cue {
    CLICK(0),
    DROP(1),
    TAB(2),
    TOGGLE_ON(3),
    TOGGLE_OFF(3),
    OPEN(4),
    CLOSE(4),
    READY(5);

    final int priority;

    Cue(int priority) {
      this.priority = priority;
    }
  }

  private Cue pending;
  private long lastPlayed;
  private boolean played;

  void request(Cue cue) {
    // A later request of equal or higher priority replaces the pending cue.
    if (pending == null || cue.priority >= pending.priority) pending = cue;
  }

  Cue take(boolean enabled, long now) {
    Cue cue = pending;
    pending = null;
    // The pending cue is cleared even when rejected, so a suppressed cue is never retried.
    if (!enabled || cue == null || (played && now - lastPlayed < MIN_GAP)) return null;
    played = true;
    lastPlayed = now;
    return cue;
  }
}
