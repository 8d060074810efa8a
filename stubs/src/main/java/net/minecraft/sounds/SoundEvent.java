// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound; the sound manager resolves the name to the sound files it may play. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }
}
