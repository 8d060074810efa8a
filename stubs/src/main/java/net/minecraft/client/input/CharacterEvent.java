// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.input;

/** A typed character as a Unicode code point, with modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
}
