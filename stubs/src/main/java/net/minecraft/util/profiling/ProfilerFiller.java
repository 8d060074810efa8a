// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util.profiling;

/** Where timed sections would be recorded; nothing is measured here. */
public interface ProfilerFiller {
}
