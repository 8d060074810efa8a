/*
 * Caches one int per key object, found by identity hash in a power-of-two table, and recomputes
 * with measure whenever a slot holds a different key. Each call passes a context and generation,
 * and any change to either wipes the table first, so values never survive across contexts.
 */
package eu.velredex.client.performance;

import java.util.Arrays;
import java.util.function.ToIntFunction;

/**
 * Direct-mapped identity cache of int values, reset when the context or generation changes.
 * A colliding key replaces the previous one, so memory remains bounded.
 */
public final class IdentityIntCache<T> {
    private final Object[] keys;
    private final int[] values;
    private Object context;
    private long generation = Long.MIN_VALUE;

    public IdentityIntCache(int capacity) {
        if (capacity < 1 || Integer.bitCount(capacity) != 1) {
            throw new IllegalArgumentException("Capacity must be a power of two");
        }
        keys = new Object[capacity];
        values = new int[capacity];
    }

    public int get(T key, Object nextContext, long nextGeneration, ToIntFunction<T> measure) {
        if (context != nextContext || generation != nextGeneration) {
            clear();
            context = nextContext;
            generation = nextGeneration;
        }

        // Null keys are never stored; measure is called with null on every such call.
        if (key == null) return measure.applyAsInt(null);
        int hash = System.identityHashCode(key);
        int index = (hash ^ (hash >>> 16)) & (keys.length - 1);
        // Identity comparison: an equal but distinct object misses and overwrites the slot.
        if (keys[index] != key) {
            int value = measure.applyAsInt(key);
            values[index] = value;
            keys[index] = key;
        }
        return values[index];
    }

    public void clear() {
        Arrays.fill(keys, null);
        context = null;
        generation = Long.MIN_VALUE;
    }
}
