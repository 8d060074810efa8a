// Stand-in for Mojang's session server, the part the game's sign-in reaches (authlib's joinServer, pointed here by
// minecraft.api.session.host): a plain stand-in, not Mojang's.
package eu.velredex.services;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** An account joins a server id with its access token; the first token an account joins with stays its token. */
public final class Session implements Service {
    private final Map<UUID, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, UUID> joined = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> start(Services services) {
        services.http().createContext("/session/minecraft/join", exchange -> Services.answer(exchange, () -> join(Services.body(exchange))));
        return Map.of("minecraft.api.session.host", services.origin());
    }

    private JsonObject join(JsonObject body) {
        UUID profile = UUID.fromString(body.get("selectedProfile").getAsString());
        String token = body.get("accessToken").getAsString(), serverId = body.get("serverId").getAsString();
        if (!tokens.computeIfAbsent(profile, id -> token).equals(token)) throw new Services.Failure(403, "Invalid token");
        joined.put(serverId, profile);
        return null;
    }

    /** The players that joined with a token. */
    public Set<UUID> players() { return tokens.keySet(); }

    /** The account that joined this server id (once: the answer is used up), or null. */
    public UUID hasJoined(String serverId) { return joined.remove(serverId); }
}
