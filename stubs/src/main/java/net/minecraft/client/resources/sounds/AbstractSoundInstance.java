// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier identifier;
    protected float volume = 1.0F, pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected final RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { this(event.location(), source, random); }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier; this.source = source; this.random = random;
    }

    @Override public Identifier getIdentifier() { return identifier; }

    /** Picks the sound file to play from the manager's events for this name. */
    @Override public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(identifier);
        // No null check here, unlike Minecraft, where a name with no sound events gives the empty
        // sound; in this stub, if the manager returns null for the name, a NullPointerException is
        // thrown.
        sound = events.getSound(random);
        return events;
    }

    @Override public Sound getSound() { return sound; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public boolean isLooping() { return looping; }
    @Override public String toString() { return identifier.toString(); }
}
