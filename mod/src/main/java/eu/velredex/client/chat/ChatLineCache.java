package eu.velredex.client.chat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Reuses wrapped chat lines across frames by message identity; a width change clears the cache. */
public final class ChatLineCache<Message, Line> {
	/**
	 * Keys compare by reference, so two equal but distinct messages get separate entries.
	 */
	private final IdentityHashMap<Message, Line> lines = new IdentityHashMap<>();
	private int width = -1;

	public void retain(List<Message> history, int nextWidth) {
		// A width change invalidates every wrapped representation.
		if (width != nextWidth) {
			lines.clear();
			width = nextWidth;
			// The cache is already empty after a width change, so there is nothing to prune.
			return;
		}
		// Identity-based like the map, so pruning keeps only the exact message objects still in
		// the history.
		Set<Message> live = Collections.newSetFromMap(new IdentityHashMap<>());
		live.addAll(history);
		lines.keySet().removeIf(key -> !live.contains(key));
	}

	public Line get(Message message, Supplier<Line> wrap) {
		Line cached = lines.get(message);
		if (cached != null) return cached;
		Line wrapped = wrap.get();
		// Capped at 1024 entries; beyond that, lines are wrapped on every call and never stored.
		if (lines.size() < 1024) lines.put(message, wrapped);
		return wrapped;
	}

	int size() { return lines.size(); }
}
