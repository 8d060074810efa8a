// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
