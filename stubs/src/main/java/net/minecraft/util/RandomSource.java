// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() { Random random = new Random(); return random::nextInt; }
}
