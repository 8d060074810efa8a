// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
