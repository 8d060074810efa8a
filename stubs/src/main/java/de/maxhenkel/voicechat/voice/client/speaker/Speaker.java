// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client.speaker;

import net.minecraft.world.phys.Vec3;

/** Plays one player's voice, at a position or (null) directly. */
public interface Speaker {
    void play(short[] pcm, float volume, Vec3 position, String category, float maxDistance);
    void close();
}
