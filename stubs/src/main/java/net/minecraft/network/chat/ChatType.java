// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    /** A chat kind bound to the name shown with the message. */
    public record Bound(Component name) {}
}
