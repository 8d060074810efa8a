// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float sin(float radians) { return (float) Math.sin(radians); }
    public static float sqrt(float value) { return (float) Math.sqrt(value); }
    public static float lerp(float delta, float from, float to) { return from + delta * (to - from); }
    /** Turns from one angle to the other the short way round. */
    public static float rotLerp(float delta, float from, float to) { return from + delta * wrapDegrees(to - from); }
    /** The angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
