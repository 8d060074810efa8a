// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.PlayerSkin;

/** Looks up players' skins; no skin server is asked here, so every lookup gives the default skin for the profile. */
public class SkinManager {
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile.id());
        return () -> skin;
    }
}
