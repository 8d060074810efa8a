// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.codec;

/** Reads a value from a buffer and writes it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);
    void encode(B buffer, V value);
}
