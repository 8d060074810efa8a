// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client.speaker;

import de.maxhenkel.voicechat.voice.client.SoundManager;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Makes speakers; the stand-in has no audio output, so its speakers play nothing. */
public final class SpeakerManager {
    public static Speaker createSpeaker(SoundManager sound, UUID id) {
        return new Speaker() {
            private boolean closed;
            // This plays no sound and only checks for closing, while Simple Voice Chat's speakers
            // play the audio.
            @Override public void play(short[] pcm, float volume, Vec3 position, String category, float maxDistance) { if (closed || sound.isClosed()) throw new IllegalStateException("Speaker closed"); }
            @Override public void close() { closed = true; }
        };
    }
    private SpeakerManager() {}
}
