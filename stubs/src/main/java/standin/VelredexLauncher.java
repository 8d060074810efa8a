// Stand-in for the Velredex Launcher, another program of the maker (a plain program, not the launcher): its
// account bridge as Velredex's SharedAccounts speaks it, with the accounts kept in the data dir.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * {@code --data-dir D} alone: "open the launcher once", which writes {@code %APPDATA%/Velredex/account-bridge.json}
 * naming this program and D. {@code --velredex-account-bridge --data-dir D}: one request on stdin,
 * {@code {action: client_list|client_remove|client_select|client_refresh, uuid}}, one answer on stdout.
 * {@code --velredex-account-login --data-dir D}: a sign-in window asks for the Minecraft name, then the account
 * list is answered. Accounts live in {@code D/accounts.json}; a session token lasts a day, as Minecraft's do.
 */
public final class VelredexLauncher {
    private static final int PROTOCOL = 2;
    private static final long SESSION = 86_400L;

    public static void main(String[] args) throws IOException {
        int at = java.util.List.of(args).indexOf("--data-dir");
        if (at < 0 || at + 1 >= args.length) { System.err.println("usage: velredex-launcher [--velredex-account-bridge|--velredex-account-login] --data-dir DIR"); System.exit(2); }
        Path data = Path.of(args[at + 1]).toAbsolutePath();
        Files.createDirectories(data);
        String mode = args[0];
        JsonObject answer;
        try {
            answer = switch (mode) {
                case "--velredex-account-bridge" -> bridge(data, JsonParser.parseString(new String(System.in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                case "--velredex-account-login" -> login(data);
                default -> connect(data);
            };
        } catch (RuntimeException error) {
            answer = new JsonObject();
            answer.addProperty("error", error.getMessage() == null ? "Launcher error" : error.getMessage());
        }
        System.out.println(answer);
        System.exit(0);
    }

    private static JsonObject connect(Path data) throws IOException {
        String root = System.getenv("APPDATA");
        if (root == null) throw new IllegalStateException("APPDATA is not set");
        JsonObject bridge = new JsonObject();
        bridge.addProperty("executable", Path.of(System.getProperty("standin.executable", "velredex-launcher")).toAbsolutePath().toString());
        bridge.addProperty("directory", data.toString());
        Path file = Path.of(root, "Velredex", "account-bridge.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, bridge.toString());
        return bridge;
    }

    private static JsonObject bridge(Path data, JsonObject request) throws IOException {
        String action = request.has("action") ? request.get("action").getAsString() : "";
        String uuid = request.has("uuid") ? request.get("uuid").getAsString() : "";
        JsonArray accounts = load(data);
        if (action.equals("client_list")) return list(accounts);
        JsonObject account = null;
        for (var value : accounts) if (value.getAsJsonObject().get("uuid").getAsString().equalsIgnoreCase(uuid)) account = value.getAsJsonObject();
        if (!action.matches("client_(remove|select|refresh)")) throw new IllegalStateException("Unknown account action: " + action);
        if (account == null) throw new IllegalStateException("No saved account " + uuid);
        if (action.equals("client_remove")) { accounts.remove(account); save(data, accounts); return list(accounts); }
        // Select hands over the saved session while it lasts; refresh always signs the session in again.
        if (action.equals("client_refresh") || account.get("expiresAt").getAsLong() <= now() + 30L) { session(account); save(data, accounts); }
        JsonObject answer = new JsonObject();
        answer.addProperty("protocol", PROTOCOL);
        answer.add("uuid", account.get("uuid"));
        answer.add("name", account.get("name"));
        answer.add("token", account.get("token"));
        return answer;
    }

    private static JsonObject login(Path data) throws IOException {
        if (java.awt.GraphicsEnvironment.isHeadless()) throw new IllegalStateException("The sign-in window needs a display");
        String name = JOptionPane.showInputDialog(null, "Minecraft name of the account to sign in:", "Microsoft sign-in", JOptionPane.QUESTION_MESSAGE);
        if (name == null) throw new IllegalStateException("Sign-in cancelled");
        name = name.strip();
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalStateException("Not a Minecraft name: " + name);
        // The stand-in's profile id is the one an offline server gives the name.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        JsonArray accounts = load(data);
        JsonObject account = null;
        for (var value : accounts) if (value.getAsJsonObject().get("uuid").getAsString().equals(uuid)) account = value.getAsJsonObject();
        if (account == null) { account = new JsonObject(); account.addProperty("uuid", uuid); accounts.add(account); }
        account.addProperty("name", name);
        session(account);
        save(data, accounts);
        return list(accounts);
    }

    /** A new session: a fresh random token valid for a day. */
    private static void session(JsonObject account) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        account.addProperty("token", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        account.addProperty("expiresAt", now() + SESSION);
    }

    private static JsonObject list(JsonArray accounts) {
        JsonArray rows = new JsonArray();
        for (var value : accounts) {
            JsonObject account = value.getAsJsonObject(), row = new JsonObject();
            row.add("uuid", account.get("uuid"));
            row.add("name", account.get("name"));
            row.addProperty("sessionValid", account.get("expiresAt").getAsLong() > now());
            row.add("expiresAt", account.get("expiresAt"));
            row.addProperty("needsLogin", false); // the stand-in can always renew a session
            rows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("protocol", PROTOCOL);
        answer.add("accounts", rows);
        return answer;
    }

    private static JsonArray load(Path data) throws IOException {
        Path file = data.resolve("accounts.json");
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("accounts") : new JsonArray();
    }

    private static void save(Path data, JsonArray accounts) throws IOException {
        JsonObject root = new JsonObject();
        root.add("accounts", accounts);
        Path temporary = data.resolve("accounts.json.tmp");
        Files.writeString(temporary, new Gson().toJson(root));
        Files.move(temporary, data.resolve("accounts.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private VelredexLauncher() {}
}
