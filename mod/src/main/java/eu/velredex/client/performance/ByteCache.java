package eu.velredex.client.performance;

import java.util.LinkedHashMap;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/** A least-recently-used cache bounded by bytes. It owns what it holds and releases what it drops. */
public final class ByteCache<K, V> {
    private record Entry<V>(V value, long bytes) {}
    /**
     * Access order means get() also marks an entry as recently used, so eviction drops the least
     * recently used.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final long maxBytes;
    private final ToLongFunction<? super V> sizeOf;
    private final Consumer<? super V> release;
    private long bytes;

    public ByteCache(long maxBytes, ToLongFunction<? super V> sizeOf, Consumer<? super V> release) {
        this.maxBytes = maxBytes;
        this.sizeOf = sizeOf;
        this.release = release;
    }

    /** True if the cache took the value (dropping the least recently used ones to fit); false leaves it to the caller. */
    public synchronized boolean put(K key, V value) {
        // A negative reported size counts as 0.
        long size = Math.max(0L, sizeOf.applyAsLong(value));
        // A value bigger than the whole budget is refused without touching the cache, and the
        // caller keeps ownership of it.
        if (size > maxBytes) return false;
        Entry<V> old = entries.put(key, new Entry<>(value, size));
        if (old != null) {
            bytes -= old.bytes();
            // Putting the same instance again does not release it.
            if (old.value() != value) release.accept(old.value());
        }
        bytes += size;
        // The new entry is the most recent, so it is reached only once everything else has gone.
        for (var eldest = entries.values().iterator(); bytes > maxBytes; ) {
            Entry<V> dropped = eldest.next();
            eldest.remove();
            bytes -= dropped.bytes();
            release.accept(dropped.value());
        }
        return true;
    }

    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        return entry == null ? null : entry.value();
    }

    public synchronized void clear() {
        // Every held value is released, not only the evicted ones.
        entries.values().forEach(entry -> release.accept(entry.value()));
        entries.clear();
        bytes = 0L;
    }

    public synchronized int size() { return entries.size(); }
}
