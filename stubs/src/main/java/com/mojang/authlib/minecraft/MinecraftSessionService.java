// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

/** Mojang's session server, at the host {@code minecraft.api.session.host} names (the services stand-in); unset, nothing is reachable. */
public final class MinecraftSessionService {
    /** Tells the session server that the account joins the server id; fails when it is not reachable or refuses. */
    public void joinServer(UUID profile, String accessToken, String serverId) {
        String host = System.getProperty("minecraft.api.session.host", "");
        if (host.isEmpty()) throw new IllegalStateException("Mojang's session server is not available");
        JsonObject join = new JsonObject();
        join.addProperty("accessToken", accessToken);
        join.addProperty("selectedProfile", profile.toString());
        join.addProperty("serverId", serverId);
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()) {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(host + "/session/minecraft/join")).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(join.toString())).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) throw new IllegalStateException("The session server refused the join (HTTP " + response.statusCode() + ")");
        } catch (IOException error) {
            throw new IllegalStateException("The session server is not reachable", error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }
    }

    /** The profile the session server knows for the id (its profiles are unsigned), or null when unknown or not reachable. */
    public ProfileResult fetchProfile(UUID profile, boolean requireSecure) {
        String host = System.getProperty("minecraft.api.session.host", "");
        if (host.isEmpty()) return null;
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()) {
            HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(host + "/session/minecraft/profile/" + profile.toString().replace("-", "")))
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.discarding());
            return response.statusCode() == 200 ? new ProfileResult(new GameProfile(profile, null)) : null; // the callers read no name
        } catch (IOException error) {
            return null;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
