// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

/** The signed-in account: name, profile id and access token. */
public class User {
    private final String name, accessToken;
    private final UUID profileId;
    private final Optional<String> xuid, clientId;

    public User(String name, UUID profileId, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name; this.profileId = profileId; this.accessToken = accessToken; this.xuid = xuid; this.clientId = clientId;
    }

    public String getName() { return name; }
    public UUID getProfileId() { return profileId; }
    public String getAccessToken() { return accessToken; }
}
