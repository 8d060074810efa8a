/*
 * Fetches, removes and adds accounts by starting a helper executable named in a small JSON file
 * under APPDATA, writing one JSON request to its stdin and parsing one JSON reply. It can then
 * turn a returned token into a session installed on the client. Every bridge call runs on one
 * daemon thread, so requests never overlap. The latest list is held in a volatile snapshot, and a
 * concurrent set of locally rejected UUIDs overrides the launcher's validity flag until a newer
 * expiry or a successful validation clears it.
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

import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * Accounts shared by the Velredex Launcher through its local bridge process, applied as Minecraft sessions.
 */
public final class SharedAccounts {

    /**
     * With a single worker, bridge processes and the profile fetches in validate run strictly one
     * after another, and as a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Velredex shared accounts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Replaced whole by cache with an immutable copy, so other threads see either the old list or
     * the new one, never a partly built one.
     */
    private static volatile List<Account> saved = List.of();

    /**
     * uuid is the 32-digit hex form without hyphens that cache admits, and expiresAt is compared
     * against Unix seconds.
     */
    public record Account(String uuid, String name, boolean sessionValid, long expiresAt,
                          boolean needsLogin) {
        public UUID id() {
            // Inserts hyphens in 8-4-4-4-12 groups for UUID.fromString, e.g.
            // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
            return UUID.fromString(uuid.replaceFirst("(........)(....)(....)(....)(............)", "$1-$2-$3-$4-$5"));
        }

        /** True while the launcher reports a session that was not rejected here and expires in more than 30 seconds. */
        public boolean valid() {
            // With now at 1000 s, an entry expiring at 1030 is already invalid and one expiring at
            // 1031 is valid.
            return sessionValid && !invalid.contains(uuid)
                    && expiresAt > System.currentTimeMillis() / 1000L + 30;
        }

        public String status() {
            return valid() ? "Session valid" : needsLogin ? "Sign-in required" : "Refresh needed";
        }
    }

    /** Returns the most recent account snapshot without touching the launcher process. */
    public static List<Account> cached() {
        return saved;
    }

    public static String currentId() {
        // Hyphen-free form of the id the client currently reports, matching Account.uuid so
        // refresh can compare the two directly.
        return class_310.method_1551().method_1548().method_44717().toString().replace("-", "");
    }

    public static CompletableFuture<List<Account>> list() {
        return request("list", "").thenApply(SharedAccounts::cache);
    }

    public static CompletableFuture<List<Account>> remove(String uuid) {
        return request("remove", uuid).thenApply(SharedAccounts::cache);
    }

    public static CompletableFuture<List<Account>> add() {
        // The list result is discarded and only serves to refresh the cache before the interactive
        // sign-in; if list fails, the sign-in never starts.
        return list().thenCompose(current -> request("add", "")).thenApply(SharedAccounts::cache);
    }

    /**
     * A missing accounts array or field, or a wrong JSON type, throws here and fails the returned
     * future.
     */
    private static List<Account> cache(JsonObject result) {
        ArrayList<Account> next = new ArrayList<>();
        for (JsonElement value : result.getAsJsonArray("accounts")) {
            JsonObject object = value.getAsJsonObject();
            String uuid = object.get("uuid").getAsString();
            // Entries that are not exactly 32 hex digits are skipped, so id() can always split the
            // ones kept.
            if (!uuid.matches("[0-9a-fA-F]{32}")) continue;
            next.add(new Account(uuid, object.get("name").getAsString(),
                    object.get("sessionValid").getAsBoolean(), object.get("expiresAt").getAsLong(),
                    object.get("needsLogin").getAsBoolean()));
        }
        // A new or later-expiring launcher entry clears an earlier local rejection; an unchanged one does not.
        for (Account account : next) {
            Optional<Account> previous = saved.stream().filter(candidate -> candidate.uuid().equals(account.uuid())).findFirst();
            // Example: a UUID rejected locally while expiring at 5000 stays rejected while the
            // launcher still reports 5000, and is cleared once it reports 6000.
            if (previous.isEmpty() || account.expiresAt() > previous.get().expiresAt()) invalid.remove(account.uuid());
        }
        saved = List.copyOf(next);
        return saved;
    }

    /**
     * The action is sent with a client_ prefix, and uuid may be empty. Any failure, including an
     * error in the reply, surfaces as a CompletionException wrapping an IllegalStateException; the
     * generic text is used only when the cause has no message.
     */
    public static CompletableFuture<JsonObject> request(String action, String uuid) {
        return CompletableFuture.supplyAsync(() -> {
            Process process = null;
            try {
                String appData = System.getenv("APPDATA");
                if (appData == null) throw new Exception("Shared accounts require Windows");
                Path bridge = Path.of(appData, "Velredex", "account-bridge.json");
                // The connection file is capped at 8192 bytes before it is read whole.
                if (!Files.isRegularFile(bridge) || Files.size(bridge) > 8192)
                    throw new Exception("Open Velredex Launcher once to connect your saved accounts");
                JsonObject connection = JsonParser.parseString(Files.readString(bridge)).getAsJsonObject();
                Path executable = Path.of(connection.get("executable").getAsString());
                Path account = Path.of(connection.get("directory").getAsString());
                if (!executable.isAbsolute() || !account.isAbsolute() || !Files.isRegularFile(executable))
                    throw new Exception("Open Velredex Launcher to repair the account connection");
                // The add action uses a separate login mode, gets nothing on stdin and is allowed
                // a far longer lifetime.
                boolean login = action.equals("add");
                process = new ProcessBuilder(executable.toString(), login ? "--velredex-account-login"
                        : "--velredex-account-bridge", "--data-dir", account.toString())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                JsonObject request = new JsonObject();
                request.addProperty("action", "client_" + action);
                request.addProperty("uuid", uuid);
                // Closing stdin straight after the optional write marks the end of the request;
                // for add it is closed empty.
                try (OutputStream output = process.getOutputStream()) {
                    if (!login) output.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                Process child = process;
                // Watchdog of 930 s for login and 90 s otherwise: killing a hung helper ends its
                // output, so the blocking read below returns.
                CompletableFuture.delayedExecutor(login ? 930L : 90L, TimeUnit.SECONDS)
                        .execute(() -> { if (child.isAlive()) child.destroyForcibly(); });
                // Asks for one byte more than the 262144-byte limit, so an oversized reply is
                // detected instead of being silently cut off.
                byte[] bytes = process.getInputStream().readNBytes(262145);
                if (bytes.length > 262144) throw new Exception("Invalid account response");
                return parseResponse(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new CompletionException(new IllegalStateException(exception.getMessage() == null
                        ? "Account connection unavailable" : exception.getMessage()));
            } finally {
                if (process != null && process.isAlive()) process.destroy();
            }
        }, IO);
    }

    /** Parses a bridge response, rejecting reported errors and launchers older than protocol 2. */
    static JsonObject parseResponse(String response) {
        JsonObject result = JsonParser.parseString(response).getAsJsonObject();
        if (result.has("error")) {
            String error = result.get("error").getAsString();
            // That error is turned into a prompt to update the launcher.
            if (error.contains("Unknown account action"))
                error = "Open the updated Velredex Launcher once to connect accounts";
            throw new IllegalStateException(error);
        }
        if (!result.has("protocol") || result.get("protocol").getAsInt() < 2)
            throw new IllegalStateException("Open the updated Velredex Launcher once to connect accounts");
        return result;
    }

    /**
     * Always installs the result, so it is refused while field_1687 or method_1562() is non-null.
     */
    public static CompletableFuture<Void> select(String action, String uuid) {
        return validate(action, uuid, true);
    }

    public static CompletableFuture<Void> refresh(String uuid) {
        // Refreshing the active launcher entry must also refresh the session already installed in Minecraft.
        return validate("refresh", uuid, uuid.equals(currentId()));
    }

    /**
     * The request runs on the I/O thread, the session is built and checked on that same thread,
     * and installation happens on the client's executor. The world check repeats there because a
     * world may have been joined while the network work ran.
     */
    private static CompletableFuture<Void> validate(String action, String uuid, boolean install) {
        class_310 minecraft = class_310.method_1551();
        if (install && (minecraft.field_1687 != null || minecraft.method_1562() != null))
            return CompletableFuture.failedFuture(new IllegalStateException("Disconnect from your world first"));
        return request(action, uuid).thenApplyAsync(result -> {
            try {
                String rawId = result.get("uuid").getAsString();
                // The reply's uuid gets the same hyphen insertion as Account.id, but the invalid
                // set is keyed by the requested uuid.
                UUID profileId = UUID.fromString(rawId.replaceFirst("(........)(....)(....)(....)(............)",
                        "$1-$2-$3-$4-$5"));
                class_320 user = new class_320(result.get("name").getAsString(), profileId,
                        result.get("token").getAsString(), Optional.empty(), Optional.empty());
                YggdrasilAuthenticationService authentication = new YggdrasilAuthenticationService(Proxy.NO_PROXY);
                // The property and profile fetches act as the validation: if either throws or no
                // profile comes back, the account is marked invalid and a generic message replaces
                // the cause.
                UserApiService service = authentication.createUserApiService(user.method_1674());
                UserApiService.UserProperties properties = service.fetchProperties();
                ProfileResult profile = minecraft.method_73361().comp_837().fetchProfile(profileId, true);
                if (profile == null) throw new IllegalStateException("Minecraft profile unavailable");
                // A successful validation clears any earlier local rejection of this account.
                invalid.remove(uuid);
                return new Object[]{user, service, properties, profile};
            } catch (Exception exception) {
                invalid.add(uuid);
                throw new CompletionException(new IllegalStateException("Unable to validate the Minecraft account. Refresh it or add it again."));
            }
        }, IO).thenAcceptAsync(values -> {
            if (install && (minecraft.field_1687 != null || minecraft.method_1562() != null))
                throw new CompletionException(new IllegalStateException("Disconnect from your world first"));
            // Without install the fetched values are dropped, so refreshing an inactive account
            // only validates it.
            if (install) ((AccountSessionAccess) minecraft).pixo$session((class_320) values[0],
                    (UserApiService) values[1], (UserApiService.UserProperties) values[2],
                    (ProfileResult) values[3]);
        }, minecraft).whenComplete((done, error) -> {
            // Also catches failures from the request stage, which the catch above never sees.
            if (error != null) invalid.add(uuid);
        });
    }

    /**
     * Walks through CompletionException and other wrappers to the innermost cause, whose message
     * is the one set in request or validate.
     */
    public static String message(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        return root.getMessage() == null ? "Account connection unavailable" : root.getMessage();
    }

    /**
     * UUIDs rejected on this client: read by Account.valid, added on failed validation, removed by
     * cache or by a successful validation.
     */
    private static final Set<String> invalid = ConcurrentHashMap.newKeySet();

    private SharedAccounts() {
    }
}
