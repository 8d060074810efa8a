/*
 * Fetches a server directory over HTTP on one daemon thread and publishes the first 25 entries as
 * an immutable snapshot, which screens read without locking. update starts a fetch only when the
 * class is not closed, no fetch is loading, and the cooldown has passed or force is set. Each
 * fetch it starts sets a five minute cooldown, and a failure shortens that to 30 seconds.
 * readSnapshot limits the response by size and by a deadline. close blocks any later fetch and
 * disconnects a request in flight.
 */
package eu.velredex.client.servermedia;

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

import net.minecraft.class_2561;
import net.minecraft.class_8824;

/** Fetches the online server directory in the background and keeps the latest snapshot. */
public final class DiscoverServers {
	public record Row(String id, String name, String address, int online, int max, String motd, long ping, class_2561 description) {
		public Row(String id, String name, String address, int online, int max, String motd, long ping) {this(id, name, address, online, max, motd, ping, class_2561.method_43470(motd));}
	}

	public static class_2561 description(JsonObject row) {
		String fallback = row.has("motd") ? row.get("motd").getAsString() : "";
		// Prefers the structured motdComponent decoded by the text codec; a decode that fails or
		// throws falls back to the plain motd, or to empty text when motd is absent.
		try { if (row.has("motdComponent")) return class_8824.field_46597.parse(JsonOps.INSTANCE, row.get("motdComponent")).result().orElse(class_2561.method_43470(fallback)); } catch (RuntimeException ignored) {}
		return class_2561.method_43470(fallback);
	}

	/**
	 * A single daemon thread, so fetches run one after another and never keep the process alive.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {var thread = new Thread(r, "Velredex discover snapshot"); thread.setDaemon(true); return thread;});
	private static volatile List<Row> top = List.of();
	private static volatile boolean loading;
	private static volatile String error = "";
	private static volatile long next;
	private static boolean closed;
	/**
	 * closed and active are only touched under the class lock, which lets close disconnect the
	 * request a worker is reading.
	 */
	private static HttpURLConnection active;

	public static List<Row> top() {return top;}
	public static boolean searching() {return loading;}
	/**
	 * A loaded list takes priority over the loading message, which takes priority over the last
	 * error.
	 */
	public static String status() {return !top.isEmpty() ? "Top " + top.size() + " online servers" : loading ? "Loading daily server list..." : error;}

	public static synchronized void update(boolean force) {
		long now = System.currentTimeMillis();
		if (closed || loading || (!force && now < next)) return;
		loading = true;
		// The cooldown is set before the fetch runs, so unforced calls do nothing during the fetch
		// or for five minutes after it.
		next = now + 300_000;
		IO.execute(() -> {
			try {
				var connection = (HttpURLConnection)URI.create("https://api.discover-directory.example/v1/discover").toURL().openConnection();
				connection.setConnectTimeout(5_000); connection.setReadTimeout(8_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "Velredex-Discover/1");
				// If close has already run, the connection is dropped before any request is sent.
				synchronized (DiscoverServers.class) {if (closed) {connection.disconnect(); return;} active = connection;}
				try {
					long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
					if (connection.getResponseCode() != 200) throw new IOException("Directory unavailable");
					try (var input = connection.getInputStream()) {
						byte[] bytes = readSnapshot(input, System::nanoTime, deadline);
						var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
						var rows = new ArrayList<Row>();
						// A missing or mistyped field throws into the catch below, which discards
						// the whole batch.
						for (var value : json.getAsJsonArray("servers")) {var row = value.getAsJsonObject(); if (rows.size() >= 25) break; rows.add(new Row(row.get("id").getAsString(), row.get("name").getAsString(), row.get("address").getAsString(), row.get("online").getAsInt(), row.get("max").getAsInt(), row.get("motd").getAsString(), row.get("ping").getAsLong(), description(row)));}
						// Nothing is published after close; an empty list is still stored, but
						// reported as still being prepared.
						synchronized (DiscoverServers.class) {if (!closed) {top = List.copyOf(rows); error = rows.isEmpty() ? "Daily server list is being prepared" : "";}}
					}
				} finally {connection.disconnect(); synchronized (DiscoverServers.class) {if (active == connection) active = null;}}
			} catch (Exception e) {
				error = "Server directory unavailable. Try Refresh.";
				next = System.currentTimeMillis() + 30_000;
			} finally {loading = false;}
		});
	}

	/**
	 * Reads until end of stream and checks the deadline before and after each blocking read; once
	 * the total would pass 1 << 20 = 1048576 bytes it throws instead of growing further.
	 */
	static byte[] readSnapshot(InputStream input, LongSupplier clock, long deadline) throws IOException {
		var output = new ByteArrayOutputStream(8192); var buffer = new byte[8192];
		while (true) {
			if (clock.getAsLong() >= deadline) throw new SocketTimeoutException("Directory response deadline");
			int count = input.read(buffer);
			if (clock.getAsLong() >= deadline) throw new SocketTimeoutException("Directory response deadline");
			if (count < 0) return output.toByteArray();
			if (output.size() + count > 1 << 20) throw new IOException("Directory size");
			output.write(buffer, 0, count);
		}
	}

	public static void close() {
		HttpURLConnection connection;
		// Takes the active connection under the lock but disconnects it outside the lock, so a
		// blocked read is broken without holding the lock.
		synchronized (DiscoverServers.class) {closed = true; connection = active; active = null;}
		IO.shutdownNow();
		if (connection != null) connection.disconnect();
	}
	/**
	 * Sorts by online count, highest first, breaks ties by name ignoring case, and keeps at most
	 * 25.
	 */
	public static List<Row> rank(Collection<Row> rows) {return rows.stream().sorted(Comparator.comparingInt(Row::online).reversed().thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER)).limit(25).toList();}
	public static String address(ServerMediaIndex.Server server) {
		// The first pass returns the first literal address that parses. The second pass strips a
		// leading %. or *. and tries the remainder, so *.a.b yields a.b.
		for (String address : server.addresses()) if (!address.contains("%") && !address.contains("*") && ServerMediaIndex.address(address) != null) return address;
		for (String address : server.addresses()) if (address.startsWith("%.") || address.startsWith("*.")) {address = address.substring(2); if (ServerMediaIndex.address(address) != null) return address;}
		return null;
	}
	private DiscoverServers() {}
}
