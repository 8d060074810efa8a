// Stand-in for the Velredex Launcher, another program of the maker (a plain program, not the launcher): its
// account bridge as Velredex's SharedAccounts speaks it, with the accounts kept in the data dir and their sessions
// signed in at the services stand-in (eu.velredex.services.Session).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import javax.swing.JOptionPane;

/**
 * {@code --data-dir D [--services=FILE]}: "open the launcher once", which writes {@code %APPDATA%/Velredex/account-bridge.json}
 * naming this program and D, and keeps the sign-in host ({@code minecraft.api.services.host} of the settings FILE the
 * services stand-in wrote) in {@code D/services-host}. {@code --velredex-account-bridge --data-dir D}: one request on stdin,
 * {@code {action: client_list|client_remove|client_select|client_refresh, uuid}}, one answer on stdout.
 * {@code --velredex-account-login --data-dir D}: a sign-in window asks for the Minecraft name, then the account
 * list is answered. Accounts live in {@code D/accounts.json}; a session is signed in at the sign-in host, its token
 * lasts a day, as Minecraft's do.
 */
public final class VelredexLauncher {
    private static final int PROTOCOL = 2;
    private static final long SESSION = 86_400L;

    public static void main(String[] args) throws IOException {
        int at = java.util.List.of(args).indexOf("--data-dir");
        if (at < 0 || at + 1 >= args.length) { System.err.println("usage: velredex-launcher [--velredex-account-bridge|--velredex-account-login] --data-dir DIR [--services=FILE]"); System.exit(2); }
        Path data = Path.of(args[at + 1]).toAbsolutePath();
        Files.createDirectories(data);
        String mode = args[0];
        JsonObject answer;
        try {
            answer = switch (mode) {
                case "--velredex-account-bridge" -> bridge(data, JsonParser.parseString(new String(System.in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                case "--velredex-account-login" -> login(data);
                default -> connect(data, args);
            };
        } catch (RuntimeException error) {
            answer = new JsonObject();
            answer.addProperty("error", error.getMessage() == null ? "Launcher error" : error.getMessage());
        }
        System.out.println(answer);
        System.exit(0);
    }

    private static JsonObject connect(Path data, String[] args) throws IOException {
        String root = System.getenv("APPDATA");
        if (root == null) throw new IllegalStateException("APPDATA is not set");
        for (String arg : args) if (arg.startsWith("--services=")) {
            String host = "";
            for (String setting : Files.readString(Path.of(arg.substring(11))).split("\\s+")) if (setting.startsWith("-Dminecraft.api.services.host=")) host = setting.substring(30);
            if (host.isEmpty()) throw new IllegalStateException("No minecraft.api.services.host in " + arg.substring(11));
            Files.writeString(data.resolve("services-host"), host);
        }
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
        if (action.equals("client_refresh") || account.get("expiresAt").getAsLong() <= now() + 30L) { session(data, account); save(data, accounts); }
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
        JsonObject account = new JsonObject();
        account.addProperty("name", name);
        session(data, account);
        // The signed-in account takes the place of a saved one with its id, else it is added.
        JsonArray accounts = load(data);
        int at = 0;
        while (at < accounts.size() && !accounts.get(at).getAsJsonObject().get("uuid").equals(account.get("uuid"))) at++;
        if (at < accounts.size()) accounts.set(at, account); else accounts.add(account);
        save(data, accounts);
        return list(accounts);
    }

    /** A new session: the account signs in by name at the sign-in host, which gives its id and a fresh token, valid for a day. */
    private static void session(Path data, JsonObject account) throws IOException {
        Path host = data.resolve("services-host");
        if (!Files.isRegularFile(host)) throw new IllegalStateException("Open the launcher once with --services=FILE to sign in");
        JsonObject request = new JsonObject();
        request.add("name", account.get("name"));
        HttpResponse<String> response;
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()) {
            response = http.send(HttpRequest.newBuilder(URI.create(Files.readString(host).strip() + "/authentication/login")).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException error) {
            throw new IllegalStateException("The sign-in service is not reachable");
        } catch (InterruptedException error) {
            throw new IllegalStateException("Sign-in interrupted");
        }
        if (response.statusCode() != 200) throw new IllegalStateException("Sign-in refused (HTTP " + response.statusCode() + ")");
        JsonObject session = JsonParser.parseString(response.body()).getAsJsonObject();
        account.add("uuid", session.get("id"));
        account.add("token", session.get("accessToken"));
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
