// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values by identifier, in registration order. */
public final class Registry<T> {
    private final Identifier name;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(Identifier name) { this.name = name; }

    /** Adds the value under the id and returns its holder. */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        // Registering is refused only for a duplicate id in this stub; Minecraft's registries are
        // also frozen after loading and then refuse any new entry.
        if (byId.containsKey(id)) throw new IllegalStateException("Already registered in " + name + ": " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(new ResourceKey<>(name, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public synchronized T getValue(Identifier id) { Holder.Reference<T> holder = byId.get(id); return holder == null ? null : holder.value(); }
    public synchronized Identifier getKey(T value) { Holder.Reference<T> holder = byValue.get(value); return holder == null ? null : holder.key().identifier(); }

    @Override public String toString() { return "Registry[" + name + "]"; }
}
