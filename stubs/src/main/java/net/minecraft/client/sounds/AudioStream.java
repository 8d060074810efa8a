// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import java.io.Closeable;

/** Encoded audio read as it plays. */
public interface AudioStream extends Closeable {
}
