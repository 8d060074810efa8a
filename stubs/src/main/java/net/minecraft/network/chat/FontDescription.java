// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {}
    record AtlasSprite(Identifier atlasId, Identifier spriteId) implements FontDescription {}
}
