/*
 * Lets the client list, add, remove, refresh and switch shared Minecraft accounts through an
 * external launcher executable. request reads a bridge file under APPDATA to find the executable
 * and its data directory. It then starts that executable as a child process, writes a JSON request
 * to its stdin and parses its stdout, all on one daemon thread. list, add and remove pass the
 * reply to cache, which stores the account list. select and refresh check the returned token
 * against Mojang services and, when applying, swap the game session on the client thread. The
 * invalid set records accounts whose check failed, and valid() consults it.
 */
package eu.velredex.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import java.io.OutputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class SharedAccounts {
    public record Account(String uuid, String name, boolean sessionValid,
                          long expiresAt, boolean needsLogin) {
        public UUID id() {
            // Rebuilds a dashed UUID from the 32-hex-digit form by splitting it 8-4-4-4-12; cache
            // keeps only uuids that match that form.
            return UUID.fromString(uuid.replaceFirst(
                    "(........)(....)(....)(....)(............)", "$1-$2-$3-$4-$5"));
        }

        public boolean valid() {
            // expiresAt is in seconds and must be more than 30 seconds ahead, for example at now =
            // 1000 it needs expiresAt > 1030.
            return sessionValid
                    && !invalid.contains(uuid)
                    && expiresAt > System.currentTimeMillis() / 1000L + 30L;
        }

        public String status() {
            // A valid session wins first, then needsLogin, and anything else reads as needing a
            // refresh.
            return valid() ? "Session valid" : needsLogin ? "Sign-in required" : "Refresh needed";
        }
    }

    /**
     * A single thread runs bridge processes one at a time, and the daemon flag keeps it from
     * holding the JVM open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Velredex shared accounts");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile List<Account> saved = List.of();
    /**
     * A concurrent set, because it is changed from the IO thread, the client thread and completion
     * callbacks.
     */
    private static final Set<String> invalid = ConcurrentHashMap.newKeySet();

    public static List<Account> cached() {
        return saved;
    }

    public static String currentId() {
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    public static CompletableFuture<List<Account>> list() {
        return request("list", "").thenApply(SharedAccounts::cache);
    }

    public static CompletableFuture<List<Account>> remove(String uuid) {
        return request("remove", uuid).thenApply(SharedAccounts::cache);
    }

    public static CompletableFuture<List<Account>> add() {
        // Listing first fills the cache with the previous accounts before the interactive login,
        // so cache can compare expiry times and clear marks on new or renewed accounts.
        return list().thenCompose(ignored -> request("add", ""))
                .thenApply(SharedAccounts::cache);
    }

    private static List<Account> cache(JsonObject result) {
        var next = new ArrayList<Account>();
        // A missing accounts array or field throws here and fails the returned future, while
        // entries with a malformed uuid are dropped silently.
        for (var value : result.getAsJsonArray("accounts")) {
            JsonObject obj = value.getAsJsonObject();
            String uuid = obj.get("uuid").getAsString();
            if (uuid.matches("[0-9a-fA-F]{32}")) {
                next.add(new Account(uuid, obj.get("name").getAsString(),
                        obj.get("sessionValid").getAsBoolean(),
                        obj.get("expiresAt").getAsLong(),
                        obj.get("needsLogin").getAsBoolean()));
            }
        }
        // A newer session for an account clears its earlier invalid mark
        for (var account : next) {
            var previous = saved.stream().filter(item -> item.uuid().equals(account.uuid()))
                    .findFirst();
            // For example, a previous expiresAt of 5000 and a new one of 6000 clears the mark,
            // while an equal expiry keeps it.
            if (previous.isEmpty() || account.expiresAt() > previous.get().expiresAt()) {
                invalid.remove(account.uuid());
            }
        }
        saved = List.copyOf(next);
        return saved;
    }

    public static CompletableFuture<JsonObject> request(String action, String uuid) {
        return CompletableFuture.supplyAsync(() -> {
            Process process = null;
            try {
                String root = System.getenv("APPDATA");
                // A missing APPDATA variable or bridge file fails the future with a message the
                // user can act on.
                if (root == null) throw new Exception("Shared accounts require Windows");
                Path bridge = Path.of(root, "Velredex", "account-bridge.json");
                // The bridge file is capped at 8192 bytes before it is read, and both paths in it
                // must be absolute with the executable present.
                if (!Files.isRegularFile(bridge) || Files.size(bridge) > 8_192L)
                    throw new Exception("Open Velredex Launcher once to connect your saved accounts");
                JsonObject connection = JsonParser.parseString(Files.readString(bridge))
                        .getAsJsonObject();
                Path executable = Path.of(connection.get("executable").getAsString());
                Path dataDir = Path.of(connection.get("directory").getAsString());
                if (!executable.isAbsolute() || !dataDir.isAbsolute() || !Files.isRegularFile(executable))
                    throw new Exception("Open Velredex Launcher to repair the account connection");
                // "add" starts the interactive login mode and sends nothing on stdin, but the
                // stream is still closed so the child sees end of input.
                boolean interactive = action.equals("add");
                process = new ProcessBuilder(executable.toString(),
                        interactive ? "--velredex-account-login" : "--velredex-account-bridge",
                        "--data-dir", dataDir.toString())
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                JsonObject request = new JsonObject();
                request.addProperty("action", "client_" + action);
                request.addProperty("uuid", uuid);
                try (OutputStream input = process.getOutputStream()) {
                    if (!interactive) input.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                Process child = process;
                // A watchdog kills the child after 930 seconds for interactive login or 90 seconds
                // otherwise, so readNBytes cannot block forever.
                CompletableFuture.delayedExecutor(interactive ? 930L : 90L, TimeUnit.SECONDS)
                        .execute(() -> { if (child.isAlive()) child.destroyForcibly(); });
                // Reading one byte past the 262144 limit is how an oversized reply is detected.
                byte[] bytes = process.getInputStream().readNBytes(262_145);
                if (bytes.length > 262_144) throw new Exception("Invalid account response");
                return parseResponse(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception error) {
                // Every failure becomes a CompletionException around an IllegalStateException
                // carrying the message, which message() later unwraps.
                throw new CompletionException(
                        new IllegalStateException(error.getMessage() == null
                                ? "Account connection unavailable" : error.getMessage()));
            } finally {
                // Stops the child if it is still running, on success as well as on failure.
                if (process != null && process.isAlive()) process.destroy();
            }
        }, IO);
    }

    static JsonObject parseResponse(String text) {
        JsonObject response = JsonParser.parseString(text).getAsJsonObject();
        // An error field takes precedence over the protocol check, and a missing protocol or one
        // below 2 is rejected.
        if (response.has("error")) {
            String error = response.get("error").getAsString();
            if (error.contains("Unknown account action"))
                error = "Open the updated Velredex Launcher once to connect accounts";
            throw new IllegalStateException(error);
        }
        if (!response.has("protocol") || response.get("protocol").getAsInt() < 2)
            throw new IllegalStateException(
                    "Open the updated Velredex Launcher once to connect accounts");
        return response;
    }

    public static CompletableFuture<Void> select(String action, String uuid) {
        return validate(action, uuid, true);
    }

    public static CompletableFuture<Void> refresh(String uuid) {
        // A refresh applies the session only when uuid is the current user's id in its undashed
        // form.
        return validate("refresh", uuid, uuid.equals(currentId()));
    }

    private static CompletableFuture<Void> validate(String action, String uuid, boolean apply) {
        var minecraft = Minecraft.getInstance();
        // Refuses early while in a world, and the step on the client thread checks again because
        // the state can change during the request.
        if (apply && (minecraft.level != null || minecraft.getConnection() != null)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Disconnect from your world first"));
        }
        // Builds a User from the returned name, uuid and token, then fetches properties and the
        // profile; a null profile counts as failure. Success clears the invalid mark, while any
        // exception marks the uuid and replaces the cause with a generic message.
        return request(action, uuid).thenApplyAsync(result -> {
            try {
                String rawUuid = result.get("uuid").getAsString();
                UUID id = UUID.fromString(rawUuid.replaceFirst(
                        "(........)(....)(....)(....)(............)", "$1-$2-$3-$4-$5"));
                User account = new User(result.get("name").getAsString(), id,
                        result.get("token").getAsString(), Optional.empty(), Optional.empty());
                var api = new YggdrasilAuthenticationService(Proxy.NO_PROXY)
                        .createUserApiService(account.getAccessToken());
                var properties = api.fetchProperties();
                var profile = minecraft.services().sessionService().fetchProfile(id, true);
                if (profile == null) throw new IllegalStateException("Minecraft profile unavailable");
                invalid.remove(uuid);
                return new Object[] { account, api, properties, profile };
            } catch (Exception error) {
                invalid.add(uuid);
                throw new CompletionException(
                        new IllegalStateException("Unable to validate the Minecraft account. "
                                + "Refresh it or add it again."));
            }
        }, IO).thenAcceptAsync(values -> {
            // This step runs on the Minecraft executor, which is the client thread.
            if (apply && (minecraft.level != null || minecraft.getConnection() != null))
                throw new CompletionException(
                        new IllegalStateException("Disconnect from your world first"));
            // The array order of account, api, properties and profile must match the one built on
            // the IO thread.
            if (apply) ((AccountSessionAccess) minecraft).pixo$session((User) values[0],
                    (UserApiService) values[1], (UserApiService.UserProperties) values[2],
                    (ProfileResult) values[3]);
        }, minecraft).whenComplete((ignored, error) -> {
            // Any failure, including the late disconnect check, marks the account invalid.
            if (error != null) invalid.add(uuid);
        });
    }

    /**
     * Walks to the innermost cause so the message set in request or validate is shown, falling
     * back to generic text when it is null.
     */
    public static String message(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        return error.getMessage() == null ? "Account connection unavailable" : error.getMessage();
    }

    private SharedAccounts() {
    }
}
