// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A request to play a sound: which one, from where, how loud. */
public interface SoundInstance {
    Identifier getIdentifier();
    WeighedSoundEvents resolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    boolean isLooping();
    default boolean canStartSilent() { return false; }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE, LINEAR }
}
