// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    TextColor(int rgb) { value = rgb & 0xFFFFFF; }

    public int getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return String.format("#%06X", value); }
}
