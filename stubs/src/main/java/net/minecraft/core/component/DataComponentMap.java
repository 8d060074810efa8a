// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    /** The value of the component, or null if absent. */
    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    static Builder builder() { return new Builder(); }

    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        private Builder() {}

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type); else values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> copy = new IdentityHashMap<>(values);
            return new DataComponentMap() {
                @Override @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return (T) copy.get(type); }
                @Override public Set<DataComponentType<?>> keySet() { return Set.copyOf(copy.keySet()); }
                @Override public String toString() { return copy.toString(); }
            };
        }
    }
}
