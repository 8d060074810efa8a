// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.input;

/** A mouse button event at a position in GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }
    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
