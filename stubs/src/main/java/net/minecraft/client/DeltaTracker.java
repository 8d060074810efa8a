// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

/** Frame timing in game ticks (20 a second). */
public interface DeltaTracker {
    float getRealtimeDeltaTicks();
    /** How far the game is into the next tick (0 to 1). */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Counts the ticks due since the last frame from the wall clock. */
    final class Timer implements DeltaTracker {
        private final float msPerTick;
        private long lastMs;
        private float deltaTicks, partialTick;

        public Timer(float ticksPerSecond, long nowMs) { msPerTick = 1000.0F / ticksPerSecond; lastMs = nowMs; }

        /** Returns how many whole ticks to run now; the rest stays as the partial tick. */
        public int advanceTime(long nowMs) {
            deltaTicks = (nowMs - lastMs) / msPerTick;
            lastMs = nowMs;
            partialTick += deltaTicks;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return Math.min(ticks, 10);
        }

        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
        public float getPartialTick() { return partialTick; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
