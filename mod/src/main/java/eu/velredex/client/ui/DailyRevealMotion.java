/*
 * Keeps the timestamps of one reveal: its start, when the reward first became ready, when the
 * reveal began and when the exit began, each -1 until set. Every query maps a caller-supplied time
 * to a 0..1 progress value, mostly through smoothstep, so the class holds no clock of its own.
 * update must be called every frame, both to move from waiting to revealing and to end the
 * timeline after the exit.
 */
package eu.velredex.client.ui;

/// Timeline for the daily-reward reveal ceremony.
public final class DailyRevealMotion {
    public static final double SOURCE_SECONDS = 22.18220833333333;
    public static final float SOUND_PITCH = 1.2f;
    public static final double SOUND_SECONDS = 18.485172876576335;
    /**
     * Without a skip, the reveal begins at least this many seconds after begin.
     */
    public static final double REVEAL_START = 15.985_172_876_576_335;
    public static final double REVEAL_SECONDS = 0.9;
    public static final double EXIT_SECONDS = 0.72;

    private double started = -1, revealAt = -1, readyAt = -1, exitAt = -1;
    private boolean active, skipped, completionPlayed;

    public void begin(double now) {
        started = now;
        revealAt = readyAt = exitAt = -1;
        active = true;
        completionPlayed = skipped = false;
    }

    /** reveal() == 0 → independent Skip visible; 1 → fully opened. */
    public void update(double now, boolean rewardReady) {
        if (!active) return;
        if (rewardReady && readyAt < 0) readyAt = now;
        if (revealAt < 0 && rewardReady
                && (skipped || now - started >= REVEAL_START)) {
            // The reveal starts at the later of the scheduled time and the first ready time. A
            // reward first ready at 20 s therefore reveals at 20 s, and after a skip it reveals on
            // the first frame the reward is ready.
            revealAt = skipped ? now : Math.max(started + REVEAL_START, readyAt);
        }
        // The timeline goes inactive EXIT_SECONDS after the exit began.
        if (closing() && now >= exitAt + EXIT_SECONDS) active = false;
    }

    public boolean active() {
        return active;
    }

    public boolean closing() {
        return exitAt >= 0;
    }

    public boolean skipped() {
        return skipped;
    }

    public double age(double now) {
        return Math.max(0, now - started);
    }

    public double revealStart() {
        return revealAt;
    }

    public double reveal(double now) {
        return revealAt < 0 ? 0 : ease((now - revealAt) / REVEAL_SECONDS);
    }

    public boolean complete(double now) {
        return revealAt >= 0 && now >= revealAt + REVEAL_SECONDS;
    }

    public double buttons(double now) {
        // The buttons fade in over 0.2 s once the reveal has fully opened.
        return revealAt < 0 ? 0 : ease((now - revealAt - REVEAL_SECONDS) / 0.2);
    }

    public double entrance(double now) {
        return ease(age(now) / 0.50);
    }

    public double exit(double now) {
        return exitAt < 0 ? 0 : unit((now - exitAt) / EXIT_SECONDS);
    }

    public double opacity(double now) {
        return entrance(now) * (1.0 - ease(exit(now)));
    }

    public boolean completionCue(double now) {
        // Returns true on only one call per begin.
        if (!active || closing() || completionPlayed || !complete(now)) return false;
        completionPlayed = true;
        return true;
    }

    /** Skips the wait; the reveal starts as soon as the reward is ready. */
    public boolean skip() {
        if (!active || closing() || revealAt >= 0 || skipped) return false;
        skipped = true;
        return true;
    }

    public boolean dismiss(double now) {
        if (!active || closing()) return false;
        // Dismissal is allowed after the reveal completes, or after a skip while the reward has
        // still not become ready, which lets the user leave a reward that never loads.
        if (!complete(now) && (!skipped || readyAt >= 0)) return false;
        exitAt = now;
        return true;
    }

    public void cancel() {
        active = false;
    }

    private static double unit(double t) {
        return Math.max(0, Math.min(1, t));
    }

    /** Smoothstep: zero velocity at both ends. */
    private static double ease(double t) {
        t = unit(t);
        // For example, t 0.25 gives 0.15625 and t 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }
}
