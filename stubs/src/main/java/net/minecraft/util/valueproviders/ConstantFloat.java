// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public record ConstantFloat(float value) implements SampledFloat {
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }

    @Override public float sample(RandomSource random) { return value; }
}
