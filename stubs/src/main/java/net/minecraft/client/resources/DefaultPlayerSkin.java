// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The skin of a player whose own skin is not known: the one built-in wide skin. */
public class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin(new ClientAsset.ResourceTexture(
            Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve"),
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            null, null, PlayerModelType.WIDE, true);

    public static PlayerSkin get(UUID id) { return DEFAULT; }
}
