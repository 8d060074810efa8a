// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

/** Mojang's session server. It is not rebuilt here: nothing is reachable, so no call succeeds. */
public final class MinecraftSessionService {
    /** Would tell Mojang that the account joins the server id; fails, as Mojang is not reachable. */
    public void joinServer(UUID profile, String accessToken, String serverId) {
        throw new IllegalStateException("Mojang's session server is not available");
    }

    /** The profile Mojang knows for the id: none, as Mojang is not reachable. */
    public ProfileResult fetchProfile(UUID profile, boolean requireSecure) { return null; }
}
