// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps the sounds that are playing, each on its own channel, until they are stopped. There is no audio output:
 * a sound plays until stopped, or until a ticking sound stops itself. Streamed sounds open their stream.
 */
public class SoundEngine {
    private final SoundManager soundManager;
    private final Options options;
    private final SoundBufferLibrary soundBuffers;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    public SoundEngine(SoundManager soundManager, Options options, SoundBufferLibrary soundBuffers) {
        this.soundManager = soundManager; this.options = options; this.soundBuffers = soundBuffers;
    }

    public PlayResult play(SoundInstance sound) {
        if (sound.resolve(soundManager) == null || sound.getSound() == null) return PlayResult.NOT_STARTED;
        float volume = sound.getVolume() * options.getSoundSourceVolume(sound.getSource())
                * (sound.getSource() == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(SoundSource.MASTER));
        if (volume <= 0.0F && !sound.canStartSilent()) return PlayResult.NOT_STARTED;
        stop(sound);
        ChannelAccess.ChannelHandle handle = new ChannelAccess.ChannelHandle(new Channel());
        instanceToChannel.put(sound, handle);
        if (sound instanceof TickableSoundInstance ticking) tickingSounds.add(ticking);
        Sound file = sound.getSound();
        if (file.shouldStream()) soundBuffers.getStream(file.getPath(), sound.isLooping()).thenAccept(handle::attach);
        return volume <= 0.0F ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
    }

    public boolean isActive(SoundInstance sound) { return instanceToChannel.containsKey(sound); }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.release();
        tickingSounds.remove(sound);
    }

    /** Stops the sounds of this name (all names when null) from this source (all sources when null). */
    public void stop(Identifier id, SoundSource source) {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet()))
            if ((id == null || id.equals(sound.getIdentifier())) && (source == null || source == sound.getSource())) stop(sound);
    }

    public void tick() {
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            sound.tick();
            if (sound.isStopped()) stop(sound);
        }
    }

    public enum PlayResult { STARTED, STARTED_SILENTLY, NOT_STARTED }
}
