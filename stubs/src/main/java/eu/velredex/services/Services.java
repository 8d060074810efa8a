// Stand-in for the maker's servers and the outside services the mod talks to: a plain program that listens on this
// machine only (127.0.0.1), keeps its state in memory and answers from the requests it got. Not the real services.
package eu.velredex.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Starts every service on one HTTP server and hands out the settings (system properties) that point the game at
 * them. Run: {@code java -cp <stubs jar>:<its lib>/*:<mod jar> eu.velredex.services.Services [port] [settings file]};
 * it prints the settings as JVM options and writes them to the file.
 */
public final class Services implements AutoCloseable {
    /** The services, one a line, in start order: a later one may use an earlier one through get. */
    private static List<Service> all() {
        return List.of(
                new Session(),
                new Accounts(),
                new Cosmetics(),
                new WorldRelay(),
                new VoiceRelay(),
                new Twitch(),
                new Modrinth(),
                new Music(),
                new Discover(),
                new Profiles());
    }

    /** An answer other than 200: the status and the message sent as {"error": ...}. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer http;
    private final List<Service> running = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();

    private Services(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    }

    /** Starts the services; port 0 takes a free one. */
    public static Services start(int port) throws Exception {
        Services services = new Services(port);
        for (Service service : all()) { services.running.add(service); services.settings.putAll(service.start(services)); }
        services.http.start();
        return services;
    }

    public HttpServer http() { return http; }

    /** The shared HTTP server's origin. */
    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The running service of this type. */
    public <T extends Service> T get(Class<T> type) {
        return running.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The system properties that point the game at these services. */
    public Map<String, String> settings() { return Map.copyOf(settings); }

    @Override
    public void close() {
        running.reversed().forEach(Service::stop);
        http.stop(0);
    }

    /** The request's JSON object (empty when there is no body). */
    public static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** Answers with what the handler returns (200, or 204 for null), or its failure as {"error": ...}. */
    public static void answer(HttpExchange exchange, Callable<JsonObject> handler) throws IOException {
        int status;
        JsonObject result;
        try {
            result = handler.call();
            status = result == null ? 204 : 200;
        } catch (Failure failure) {
            status = failure.status;
            result = error(failure.getMessage());
        } catch (Exception error) {
            status = 400;
            result = error("Bad request: " + error);
        }
        if (status != 200 || !exchange.getRequestURI().getPath().equals("/v1/sync"))
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status + (status >= 400 ? " " + result : ""));
        byte[] bytes = result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, result == null ? -1 : bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    public static void main(String[] args) throws Exception {
        Services services = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String line = services.settings.entrySet().stream().map(e -> "-D" + e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" "));
        if (args.length > 1) {
            Path file = Path.of(args[1]), part = Path.of(args[1] + ".part");
            Files.writeString(part, line + "\n");
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.out.println(line);
    }
}
