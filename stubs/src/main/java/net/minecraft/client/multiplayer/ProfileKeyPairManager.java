// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.minecraft.UserApiService;

import java.nio.file.Path;

import net.minecraft.client.User;

/** The account's chat signing keys; the stand-in's accounts have none, so there is nothing to keep. */
public final class ProfileKeyPairManager {
    private ProfileKeyPairManager() {}
    /**
     * Arguments ignored; Minecraft uses them to fetch keys.
     */
    public static ProfileKeyPairManager create(UserApiService service, User user, Path gameDirectory) { return new ProfileKeyPairManager(); }
}
