// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
