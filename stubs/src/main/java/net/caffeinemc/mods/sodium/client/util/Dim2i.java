// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.util;

/** A rectangle: position and size. */
public record Dim2i(int x, int y, int width, int height) {
}
