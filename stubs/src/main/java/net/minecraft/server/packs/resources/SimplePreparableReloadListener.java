// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** A listener that reads what it needs from the resources, then applies it, each time resources are reloaded. */
public abstract class SimplePreparableReloadListener<T> {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);
    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** Prepares and applies on the calling thread. */
    public final void reload(ResourceManager manager) {
        ProfilerFiller profiler = new ProfilerFiller() {};
        apply(prepare(manager, profiler), manager, profiler);
    }
}
