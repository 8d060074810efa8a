// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

/** The background music. The stand-in has no music tracks of its own, so it only keeps and stops what is playing. */
public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    public void tick() {
        if (currentMusic != null && !minecraft.getSoundManager().isActive(currentMusic)) currentMusic = null;
    }

    public void stopPlaying() {
        if (currentMusic != null) minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
    }
}
