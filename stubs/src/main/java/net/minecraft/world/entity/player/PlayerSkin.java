// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's skin texture, optional cape and elytra textures, and arm model. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {}
