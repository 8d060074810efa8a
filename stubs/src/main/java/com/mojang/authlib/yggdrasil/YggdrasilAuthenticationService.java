// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.UserApiService;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Mojang's authentication services, at the host {@code minecraft.api.services.host} names (the services stand-in); unset, a call fails. */
public final class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) { this.proxy = proxy; }

    /** The user API of the account holding the access token: its properties come from /player/attributes, refused for a token not current. */
    public UserApiService createUserApiService(String accessToken) {
        return () -> {
            String host = System.getProperty("minecraft.api.services.host", "");
            if (host.isEmpty()) throw new IllegalStateException("Mojang's user API is not available (proxy " + proxy + ")");
            try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()) {
                HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(host + "/player/attributes")).timeout(Duration.ofSeconds(10))
                        .header("Authorization", "Bearer " + accessToken).build(), HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() != 200) throw new IllegalStateException("The user API refused the token (HTTP " + response.statusCode() + ")");
                return new UserApiService.UserProperties();
            } catch (IOException error) {
                throw new IllegalStateException("Mojang's user API is not reachable", error);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(error);
            }
        };
    }
}
