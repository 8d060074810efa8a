// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A value, with the registry key it was registered under if it was. */
public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    default String getRegisteredName() { return unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]"); }

    /** A holder for a value; the key is null for a value that is not registered. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
    }
}
