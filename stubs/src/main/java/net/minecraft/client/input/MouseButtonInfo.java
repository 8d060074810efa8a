// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.input;

/** Which mouse button, with the modifier bits held at the time. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
