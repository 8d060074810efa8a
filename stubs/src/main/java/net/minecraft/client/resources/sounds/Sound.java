// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.SampledFloat;

/** One sound file: its name, volume and pitch, weight among its event's sounds, and whether it is streamed. */
public class Sound {
    private final Identifier location;
    private final SampledFloat volume, pitch;
    private final int weight, attenuationDistance;
    private final Type type;
    private final boolean stream, preload;

    public Sound(Identifier location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
        this.location = location; this.volume = volume; this.pitch = pitch; this.weight = weight; this.type = type;
        this.stream = stream; this.preload = preload; this.attenuationDistance = attenuationDistance;
    }

    public Identifier getLocation() { return location; }
    /** The file this sound plays: sounds/NAME.ogg in its namespace. */
    public Identifier getPath() { return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg"); }
    public int getWeight() { return weight; }
    public boolean shouldStream() { return stream; }

    public enum Type { FILE, SOUND_EVENT }
}
