// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;

/** A sound the server plays at a point. */
public final class ClientboundSoundPacket implements Packet {
    private final Holder<SoundEvent> sound;
    private final double x, y, z;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, double x, double y, double z) { this.sound = sound; this.x = x; this.y = y; this.z = z; }

    public Holder<SoundEvent> getSound() { return sound; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
