/*
 * Keeps a global opacity multiplier that nests: push multiplies in a clamped alpha and returns the
 * prior value, and pop restores it, so calls must pair in reverse order.
 */
package eu.velredex.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UiOpacity {
  public static float value = 1f;

  public static float push(GuiGraphicsExtractor g, float alpha) {
    float old = value;
    value *= Math.max(0, Math.min(1, alpha));
    return old;
  }

  public static void pop(GuiGraphicsExtractor g, float old) {
    value = old;
  }

  private UiOpacity() {}
}
