// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ClickEvent {
    record OpenFile(String path) implements ClickEvent {}
    record Custom(Identifier id, Optional<String> payload) implements ClickEvent {}
}
