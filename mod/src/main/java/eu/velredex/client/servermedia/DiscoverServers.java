/*
 * Keeps one in-memory snapshot of the discovery directory, refreshed on a single background daemon
 * thread. update throttles requests to five minutes after a start or thirty seconds after a
 * failure. It then downloads and parses the JSON and publishes an immutable list of at most 25
 * rows through volatile fields, which screens poll via top, searching and status. The class lock
 * guards the closed flag and the open connection, so close can abort a request in flight and stop
 * later ones. readSnapshot caps the body size and enforces an overall deadline.
 */
package eu.velredex.client.servermedia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Daily server discovery list, fetched from the server directory and cached in memory. */
public final class DiscoverServers {
    /**
     * The seven-argument constructor builds the description from the plain MOTD text.
     */
    public record Row(String id, String name, String address, int online, int max, String motd, long ping,
                      Component description) {
        public Row(String id, String name, String address, int online, int max, String motd, long ping) {
            this(id, name, address, online, max, motd, ping, Component.literal(motd));
        }
    }

    /**
     * Prefers the rich motdComponent decoded with the chat component codec; when that field is
     * missing, fails to decode or throws, it falls back to the plain motd string, or to an empty
     * string when motd is absent too.
     */
    public static Component description(JsonObject row) {
        String fallback = row.has("motd") ? row.get("motd").getAsString() : "";
        try {
            if (row.has("motdComponent")) return ComponentSerialization.CODEC
                    .parse(JsonOps.INSTANCE, row.get("motdComponent")).result()
                    .orElse(Component.literal(fallback));
        } catch (RuntimeException ignored) {
        }
        return Component.literal(fallback);
    }

    /**
     * A single worker runs the requests one at a time, and as a daemon thread it does not keep the
     * process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velredex discover snapshot");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Replaced wholesale and never mutated, so readers can compare references to detect a new
     * snapshot.
     */
    private static volatile List<Row> top = List.of();
    private static volatile boolean loading;
    private static volatile String error = "";
    /**
     * Earliest time, in milliseconds, at which a non-forced update may start.
     */
    private static volatile long next;
    /**
     * closed and active are read and written only under the class lock.
     */
    private static boolean closed;
    private static HttpURLConnection active;

    public static List<Row> top() {
        return top;
    }

    public static boolean searching() {
        return loading;
    }

    public static String status() {
        return !top.isEmpty() ? "Top " + top.size() + " online servers"
                : loading ? "Loading daily server list..." : error;
    }

    public static synchronized void update(boolean force) {
        long now = System.currentTimeMillis();
        // A forced Refresh bypasses only the time throttle, not the closed or loading checks; next
        // is set before the request, so calls made during the next five minutes return at once.
        if (closed || loading || !force && now < next) return;
        loading = true;
        next = now + 300000L;
        IO.execute(() -> {
            try {
                // The base URL can be overridden with the velredex.discover.url system property.
                var connection = (HttpURLConnection) URI.create(System.getProperty("velredex.discover.url", "https://api.discover-directory.example") + "/v1/discover")
                        .toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                // Redirects are not followed, so a redirect reply fails the non-200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Velredex-Discover/1");
                // If close ran while the connection was being set up, the request is dropped;
                // otherwise the connection is registered so close can disconnect it.
                synchronized (DiscoverServers.class) {
                    if (closed) {
                        connection.disconnect();
                        return;
                    }
                    active = connection;
                }
                try {
                    // Fifteen seconds for reading the whole body, on top of the per-read timeout.
                    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
                    if (connection.getResponseCode() != 200) throw new IOException("Directory unavailable");
                    byte[] bytes;
                    try (InputStream input = connection.getInputStream()) {
                        bytes = readSnapshot(input, System::nanoTime, deadline);
                    }
                    var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    var rows = new ArrayList<Row>();
                    for (JsonElement element : json.getAsJsonArray("servers")) {
                        var row = element.getAsJsonObject();
                        // Stops after 25 rows however many the directory sends; a missing field
                        // throws, which fails the whole fetch.
                        if (rows.size() >= 25) break;
                        rows.add(new Row(row.get("id").getAsString(), row.get("name").getAsString(),
                                row.get("address").getAsString(), row.get("online").getAsInt(),
                                row.get("max").getAsInt(), row.get("motd").getAsString(),
                                row.get("ping").getAsLong(), description(row)));
                    }
                    // The list is published only when not closed, and an empty list comes with a
                    // message that the list is being prepared.
                    synchronized (DiscoverServers.class) {
                        if (closed) return;
                        top = List.copyOf(rows);
                        error = rows.isEmpty() ? "Daily server list is being prepared" : "";
                    }
                } finally {
                    connection.disconnect();
                    synchronized (DiscoverServers.class) {
                        if (active == connection) active = null;
                    }
                }
            } catch (Exception ignored) {
                error = "Server directory unavailable. Try Refresh.";
                next = System.currentTimeMillis() + 30000L;
            } finally {
                // Cleared last, so a new update cannot start while this one is still finishing.
                loading = false;
            }
        });
    }

    /**
     * Reads until end of stream, checks the deadline before and after each blocking read, and
     * rejects bodies over 1 MiB; for example, 1,045,000 bytes plus an 8,192-byte read makes
     * 1,053,192, which exceeds 1,048,576 and throws.
     */
    static byte[] readSnapshot(InputStream input, LongSupplier clock, long deadline) throws IOException {
        var output = new ByteArrayOutputStream(8192);
        var buffer = new byte[8192];
        while (true) {
            if (clock.getAsLong() >= deadline) throw new SocketTimeoutException("Directory response deadline");
            int count = input.read(buffer);
            if (clock.getAsLong() >= deadline) throw new SocketTimeoutException("Directory response deadline");
            if (count < 0) return output.toByteArray();
            if (output.size() + count > 1024 * 1024) throw new IOException("Directory size");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Marks the class closed and detaches the connection under the lock, then stops the worker and
     * disconnects outside the lock.
     */
    public static void close() {
        HttpURLConnection connection;
        synchronized (DiscoverServers.class) {
            closed = true;
            connection = active;
            active = null;
        }
        IO.shutdownNow();
        if (connection != null) connection.disconnect();
    }

    /**
     * Sorts by most players first, breaks ties by name ignoring case, and keeps the first 25.
     */
    public static List<Row> rank(Collection<Row> rows) {
        return rows.stream().sorted(Comparator.comparingInt(Row::online).reversed()
                .thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER)).limit(25).toList();
    }

    /**
     * First returns any address that has no wildcard and parses; only if none does it strip a
     * leading %. or *. and try the remainder. It returns null when nothing parses.
     */
    public static String address(ServerMediaIndex.Server server) {
        for (String value : server.addresses()) {
            if (!value.contains("%") && !value.contains("*") && ServerMediaIndex.address(value) != null) return value;
        }
        for (String value : server.addresses()) {
            if (!value.startsWith("%.") && !value.startsWith("*.")) continue;
            value = value.substring(2);
            if (ServerMediaIndex.address(value) != null) return value;
        }
        return null;
    }

    private DiscoverServers() {
    }
}
