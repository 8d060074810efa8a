/*
 * Tracks recently arrived chat messages and how many wrapped lines each added, so chat can slide
 * upward while they ease in. Two parallel arrays hold arrival times and line counts;
 * remainingLines both computes the offset and drops finished entries.
 */
package eu.velredex.client.chat;

import java.util.Arrays;

public final class ChatArrivalMotion {
    /**
     * Parallel with lines; only the first size entries are live.
     */
    private long[] arrivals = new long[8];
    private int[] lines = new int[8];
    private int size;

    public void clear() {
        size = 0;
    }

    public void add(long arrival, int wrappedLines, long now, double duration) {
        // Entries that are already finished, empty, or have no duration are never stored.
        if (duration <= 0 || now - arrival >= duration || wrappedLines <= 0) return;
        if (size == arrivals.length) {
            // Both arrays double together so that indexes stay paired.
            arrivals = Arrays.copyOf(arrivals, size * 2);
            lines = Arrays.copyOf(lines, size * 2);
        }
        arrivals[size] = arrival;
        lines[size++] = wrappedLines;
    }

    /**
     * Sums the not-yet-travelled lines with a cubic ease-out: 2 lines halfway through (t = 0.5)
     * add 0.125 × 2 = 0.25.
     */
    public double remainingLines(long now, double duration) {
        if (duration <= 0) {
            // A zero or negative duration means no animation, so all entries are dropped.
            clear();
            return 0;
        }
        double total = 0;
        int kept = 0;
        for (int i = 0; i < size; i++) {
            // An arrival later than now clamps to t = 0, which counts the full line count.
            double t = Math.max(0D, (now - arrivals[i]) / duration);
            if (t >= 1D) continue;

            double inverse = 1D - t;
            total += inverse * inverse * inverse * lines[i];
            // Compacts live entries to the front in place, keeping their order.
            arrivals[kept] = arrivals[i];
            lines[kept++] = lines[i];
        }
        size = kept;
        return total;
    }

    public int activeMessages() {
        return size;
    }
}
