/*
 * Deduplicates address resolution: the first caller for a host and port resolves it and completes
 * a shared future, and other callers within 30 seconds wait on that future. Entries are created
 * under the map lock but resolved outside it. Expired, completed entries are swept on every call,
 * and empty or failed results are removed at once so the next call retries. Once 256 entries
 * exist, new keys are resolved directly and not cached.
 */
package eu.velredex.client.servermedia;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

/** Bounded, short-lived cache of resolved addresses, sharing one lookup per host and port. */
public final class PingAddressCache {
    private record Entry(long expires, CompletableFuture<Optional<ResolvedServerAddress>> value) {
    }

    private static final Map<String, Entry> CACHE = new HashMap<>();

    public static Optional<ResolvedServerAddress> resolve(ServerNameResolver resolver, ServerAddress address) {
        // The host is lowercased so case variants share one entry.
        String key = address.getHost().toLowerCase(Locale.ROOT) + ":" + address.getPort();
        long now = System.nanoTime();
        boolean owner = false;
        Entry entry;
        synchronized (CACHE) {
            // Only completed entries are dropped, so callers waiting on a lookup in progress keep
            // their future.
            CACHE.entrySet().removeIf(item -> item.getValue().expires <= now && item.getValue().value.isDone());
            entry = CACHE.get(key);
            if (entry == null && CACHE.size() < 256) {
                entry = new Entry(now + TimeUnit.SECONDS.toNanos(30), new CompletableFuture<>());
                CACHE.put(key, entry);
                owner = true;
            }
        }
        // Cache full: resolve directly without remembering the result
        if (entry == null) return resolver.resolveAddress(address);
        if (owner) {
            try {
                Optional<ResolvedServerAddress> result = resolver.resolveAddress(address);
                entry.value.complete(result);
                if (result.isEmpty()) synchronized (CACHE) {
                    CACHE.remove(key, entry);
                }
                return result;
            } catch (RuntimeException failure) {
                entry.value.completeExceptionally(failure);
                synchronized (CACHE) {
                    CACHE.remove(key, entry);
                }
                throw failure;
            }
        }
        // Non-owners block until the owner completes the future; a failed lookup surfaces from
        // join as an exception.
        return entry.value.join();
    }

    private PingAddressCache() {
    }
}
