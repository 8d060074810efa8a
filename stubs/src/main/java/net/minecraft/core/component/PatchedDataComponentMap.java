// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.component;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** A prototype's components with changes set on top; a change to null removes the component. */
public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Object> patch = new IdentityHashMap<>();

    public PatchedDataComponentMap(DataComponentMap prototype) { this.prototype = prototype; }

    @Override @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return patch.containsKey(type) ? (T) patch.get(type) : prototype.get(type); }

    /** Sets the component and returns its previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        patch.put(type, value);
        return previous;
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new HashSet<>(prototype.keySet());
        patch.forEach((type, value) -> { if (value == null) keys.remove(type); else keys.add(type); });
        return keys;
    }

    @Override public String toString() { return "Patched{" + prototype + " + " + patch + "}"; }
}
