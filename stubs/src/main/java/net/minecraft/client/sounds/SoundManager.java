// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * Plays and stops sounds through its engine and keeps a plain list of what it was asked to do. A sound name with no
 * registered events resolves to one blank sound file of that name.
 */
public class SoundManager {
    private final SoundEngine soundEngine;
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public SoundManager(Options options) { soundEngine = new SoundEngine(this, options, new SoundBufferLibrary()); }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        requests.add(new Request("play", sound.getIdentifier(), sound.getSource()));
        return soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        requests.add(new Request("stop", sound.getIdentifier(), sound.getSource()));
        soundEngine.stop(sound);
    }

    public void stop(Identifier id, SoundSource source) {
        requests.add(new Request("stop", id, source));
        soundEngine.stop(id, source);
    }

    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.computeIfAbsent(id, key -> {
            WeighedSoundEvents events = new WeighedSoundEvents(key, null);
            events.addSound(new Sound(key, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16));
            return events;
        });
    }

    public void tick() { soundEngine.tick(); }

    /** What this manager was asked to play or stop, oldest first. */
    public List<Request> requests() { return List.copyOf(requests); }

    public record Request(String action, Identifier sound, SoundSource source) {}
}
