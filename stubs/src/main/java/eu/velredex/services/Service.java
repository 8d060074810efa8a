// Part of the services stand-in (see Services): not the maker's servers.
package eu.velredex.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** One service of the stand-in. */
public interface Service {
    /** Starts it (its handlers on services.http(), or a server of its own) and names the settings that point the game at it. */
    Map<String, String> start(Services services) throws Exception;

    /** Stops what start opened besides the shared HTTP server. */
    default void stop() {}

    /** Fills a folder with a service's default data. */
    interface Defaults { void make(Path folder) throws Exception; }

    /**
     * The service's data folder, {@code <velredex.services.data>/<name>} (the setting defaults to {@code services-data});
     * when it is absent or empty, a temporary folder (gone at exit) that defaults fills with a small default set.
     */
    static Path data(String name, Defaults defaults) throws Exception {
        Path folder = Path.of(System.getProperty("velredex.services.data", "services-data"), name);
        if (Files.isDirectory(folder)) try (var files = Files.list(folder)) { if (files.findAny().isPresent()) return folder; }
        Path made = Files.createTempDirectory("velredex-" + name + "-");
        defaults.make(made);
        try (var files = Files.walk(made)) { files.forEach(file -> file.toFile().deleteOnExit()); }
        return made;
    }

    /** Answers with the bytes, of this content type, or 404 when they are null. */
    static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + (data == null ? 404 : 200));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        try (var out = exchange.getResponseBody()) { if (data != null) out.write(data); }
    }
}
