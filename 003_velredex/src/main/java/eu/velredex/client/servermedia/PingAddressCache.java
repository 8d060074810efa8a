/*
 * Shares hostname lookups per lowercase host and port for 30 seconds, holding at most 256 keys, so
 * concurrent pings of one server make a single lookup. The first caller for a key owns the lookup
 * and completes the shared future, and later callers wait on it.
 */
package eu.velredex.client.servermedia;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_6368;
import net.minecraft.class_6370;
import net.minecraft.class_639;

/** Shares and briefly caches hostname resolution results. */
public final class PingAddressCache {
	private record Entry(long expires, CompletableFuture<Optional<class_6368>> value) {}
	private static final Map<String, Entry> CACHE = new HashMap<>();

	public static Optional<class_6368> resolve(class_6370 resolver, class_639 address) {
		String key = address.method_2952().toLowerCase(Locale.ROOT) + ":" + address.method_2954();
		long now = System.nanoTime();
		Entry entry; boolean owner = false;
		synchronized (CACHE) {
			// Expired entries are removed only once they are resolved, so a lookup still in
			// progress is never dropped.
			CACHE.entrySet().removeIf(item -> item.getValue().expires <= now && item.getValue().value.isDone());
			entry = CACHE.get(key);
			// When the cache is full, the lookup runs without caching.
			if (entry == null && CACHE.size() < 256) {
				entry = new Entry(now + TimeUnit.SECONDS.toNanos(30), new CompletableFuture<>()); CACHE.put(key, entry); owner = true;
			}
		}
		if (entry == null) return resolver.method_36907(address);
		if (owner) {
			try {
				Optional<class_6368> result = resolver.method_36907(address);
				entry.value.complete(result);
				// Empty results and exceptions are removed from the cache, so the next call tries
				// again.
				if (result.isEmpty()) synchronized (CACHE) {CACHE.remove(key, entry);}
				return result;
			} catch (RuntimeException e) {entry.value.completeExceptionally(e); synchronized (CACHE) {CACHE.remove(key, entry);} throw e;}
		}
		return entry.value.join();
	}

	private PingAddressCache() {}
}
