// Stand-in for Mojang's session server, the part the game's sign-in reaches (authlib's joinServer, pointed here by
// minecraft.api.session.host), and for the account sign-in and Minecraft services' player attributes the launcher
// and authlib reach (minecraft.api.services.host): a plain stand-in, not Mojang's or Microsoft's.
package eu.velredex.services;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in by name (no password: a plain stand-in) issues the account a fresh random access token, which replaces its
 * last one. An account joins a server id with its current token; one never signed in keeps the first token it joins with.
 */
public final class Session implements Service {
    private final Map<UUID, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, UUID> joined = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public Map<String, String> start(Services services) {
        services.http().createContext("/session/minecraft/join", exchange -> Services.answer(exchange, () -> join(Services.body(exchange))));
        services.http().createContext("/authentication/login", exchange -> Services.answer(exchange, () -> login(Services.body(exchange))));
        services.http().createContext("/player/attributes", exchange -> Services.answer(exchange, () -> attributes(exchange.getRequestHeaders().getFirst("Authorization"))));
        return Map.of("minecraft.api.session.host", services.origin(), "minecraft.api.services.host", services.origin());
    }

    private JsonObject join(JsonObject body) {
        UUID profile = UUID.fromString(body.get("selectedProfile").getAsString());
        String token = body.get("accessToken").getAsString(), serverId = body.get("serverId").getAsString();
        // A token is never checked against a real sign-in: an account never signed in here keeps
        // the first token it joins with.
        if (!tokens.computeIfAbsent(profile, id -> token).equals(token)) throw new Services.Failure(403, "Invalid token");
        joined.put(serverId, profile);
        return null;
    }

    /** Signs the named account in: its id is the one an offline server gives the name, its token fresh. */
    private JsonObject login(JsonObject body) {
        // Any name signs in with no credential, unlike Minecraft services.
        String name = body.get("name").getAsString();
        UUID profile = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(profile, token);
        return Accounts.json("id", profile.toString().replace("-", ""), "name", name, "accessToken", token);
    }

    /** The attributes of the account whose current token the bearer holds; any other token is refused (401). */
    private JsonObject attributes(String authorization) {
        for (var entry : tokens.entrySet())
            if (("Bearer " + entry.getValue()).equals(authorization)) return Accounts.json("id", entry.getKey().toString().replace("-", ""));
        throw new Services.Failure(401, "Invalid token");
    }

    /** The players that signed in or joined with a token. */
    public Set<UUID> players() { return tokens.keySet(); }

    /** The account that joined this server id (once: the answer is used up), or null. */
    public UUID hasJoined(String serverId) { return joined.remove(serverId); }
}
