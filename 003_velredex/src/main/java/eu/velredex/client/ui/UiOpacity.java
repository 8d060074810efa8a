/*
 * Keeps one global opacity factor: push multiplies it by alpha clamped to 0..1 and returns the old
 * value, and pop restores that value, so calls must nest.
 */
package eu.velredex.client.ui;

import net.minecraft.class_332;

public final class UiOpacity
{
    public static float value = 1.0f;

    public static float push(final class_332 graphics, final float alpha)
    {
        final float old = value;
        value *= Math.max(0.0f, Math.min(1.0f, alpha));
        return old;
    }

    public static void pop(final class_332 graphics, final float old)
    {
        value = old;
    }

    private UiOpacity()
    {
    }
}
