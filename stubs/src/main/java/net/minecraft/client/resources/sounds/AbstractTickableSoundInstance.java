// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound that follows something: ticked while it plays until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { super(event, source, random); }

    @Override public boolean isStopped() { return stopped; }
    protected final void stop() { stopped = true; looping = false; }
}
