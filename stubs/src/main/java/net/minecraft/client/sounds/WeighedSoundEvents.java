// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** The sounds one event name may play, picked by weight. */
public class WeighedSoundEvents {
    private final Identifier location;
    private final String subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitle) { this.location = location; this.subtitle = subtitle; }

    public void addSound(Sound sound) { sounds.add(sound); }

    public Sound getSound(RandomSource random) {
        int total = 0;
        for (Sound sound : sounds) total += sound.getWeight();
        if (total <= 0) return sounds.isEmpty() ? null : sounds.get(0);
        int pick = random.nextInt(total);
        for (Sound sound : sounds) if ((pick -= sound.getWeight()) < 0) return sound;
        return sounds.get(sounds.size() - 1);
    }
}
