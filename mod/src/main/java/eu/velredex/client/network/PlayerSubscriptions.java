package eu.velredex.client.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/** Chooses the visible players whose cosmetics are requested: stable order, at most 200, a short grace after leaving. */
public final class PlayerSubscriptions {
    static final int LIMIT = 200;
    static final long GRACE = 5_000L;
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    private List<String> current = List.of();

    public <T> List<String> update(Collection<T> players, Function<? super T, UUID> id) { return update(players, id, System.currentTimeMillis()); }

    <T> List<String> update(Collection<T> players, Function<? super T, UUID> id, long now) {
        for (T player : players) {
            UUID uuid = player == null ? null : id.apply(player);
            // Null ids and the nil UUID are skipped. Putting a known player again refreshes their
            // time but keeps their place.
            if (uuid != null && (uuid.getMostSignificantBits() | uuid.getLeastSignificantBits()) != 0L) seen.put(uuid.toString(), now);
        }
        // Players unseen for more than 5 s drop out and free their slot.
        seen.values().removeIf(time -> now - time > GRACE);
        // Insertion order keeps earlier subscriptions first, so a full list keeps the players it already has.
        List<String> next = seen.keySet().stream().limit(LIMIT).toList();
        // Keeps the previous list instance while the contents are equal.
        if (!next.equals(current)) current = next;
        return current;
    }
}
