// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.packs.resources;

/** A resource reload in progress; the stand-in's reloads finish at once. */
public interface ReloadInstance {
    default float getActualProgress() { return 1; }
}
