// Stand-in for the maker's Discover server directory (DiscoverServers: /v1/discover): a plain stand-in that lists the
// servers of a list on this machine with the status each one gives when asked, not the maker's directory.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The list is {@code servers.json} of its data folder ({@code discover}): {@code [{"name", "address"}]}. At each request
 * every server is asked for its status with the game's server list ping (handshake, status request, ping); one that
 * answers is listed with its players, its message of the day and the ping's time, one that doesn't as offline. The
 * list is ranked by players online. Defaults: two servers on this machine (ports 25565 and 25566), offline unless
 * something runs there.
 */
public final class Discover implements Service {
    private final ExecutorService pings = Executors.newVirtualThreadPerTaskExecutor();
    private JsonArray servers;

    @Override
    public Map<String, String> start(Services services) throws Exception {
        servers = JsonParser.parseString(Files.readString(Service.data("discover", Discover::defaults).resolve("servers.json"))).getAsJsonArray();
        services.http().createContext("/v1/discover", exchange -> Services.answer(exchange, this::discover));
        return Map.of("velredex.discover.url", services.origin());
    }

    @Override
    public void stop() { pings.shutdownNow(); }

    private JsonObject discover() throws InterruptedException {
        List<Callable<JsonObject>> asks = new ArrayList<>();
        for (JsonElement server : servers) asks.add(() -> status(server.getAsJsonObject().get("name").getAsString(), server.getAsJsonObject().get("address").getAsString()));
        List<JsonObject> rows = new ArrayList<>();
        List<Future<JsonObject>> answers = pings.invokeAll(asks, 6, TimeUnit.SECONDS);
        for (int i = 0; i < answers.size(); i++) {
            JsonObject server = servers.get(i).getAsJsonObject();
            try { rows.add(answers.get(i).get()); }
            catch (Exception late) { rows.add(offline(server.get("name").getAsString(), server.get("address").getAsString())); }
        }
        rows.sort(Comparator.comparingInt((JsonObject row) -> -row.get("online").getAsInt()).thenComparing(row -> row.get("name").getAsString(), String.CASE_INSENSITIVE_ORDER));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("servers", list);
        return answer;
    }

    private static JsonObject offline(String name, String address) {
        return Accounts.json("id", id(address), "name", name, "address", address, "online", 0, "max", 0, "motd", "Offline", "ping", -1);
    }

    private static String id(String address) { return address.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"); }

    /** The server's status by the server list ping, or offline when it can't be reached or answers otherwise. */
    private static JsonObject status(String name, String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        try (Socket socket = new Socket()) {
            int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
            socket.connect(new InetSocketAddress(host, port), 2000);
            socket.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            varInt(handshake, 0x00);
            varInt(handshake, -1); // protocol version: any, for a status
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            varInt(handshake, hostBytes.length);
            handshake.write(hostBytes);
            new DataOutputStream(handshake).writeShort(port);
            varInt(handshake, 1); // next: status
            packet(out, handshake.toByteArray());
            packet(out, new byte[] {0x00}); // status request
            DataInputStream status = new DataInputStream(new ByteArrayInputStream(in.readNBytes(varInt(in))));
            if (varInt(status) != 0x00) throw new IOException("not a status answer");
            JsonObject json = JsonParser.parseString(new String(status.readNBytes(varInt(status)), StandardCharsets.UTF_8)).getAsJsonObject();
            long sent = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            varInt(ping, 0x01);
            new DataOutputStream(ping).writeLong(sent);
            packet(out, ping.toByteArray());
            DataInputStream pong = new DataInputStream(new ByteArrayInputStream(in.readNBytes(varInt(in))));
            if (varInt(pong) != 0x01 || pong.readLong() != sent) throw new IOException("not a pong");
            long millis = (System.nanoTime() - sent) / 1_000_000L;
            JsonObject players = json.has("players") ? json.getAsJsonObject("players") : new JsonObject();
            JsonElement description = json.has("description") ? json.get("description") : new JsonPrimitive("");
            JsonObject row = Accounts.json("id", id(address), "name", name, "address", address, "online", players.has("online") ? players.get("online").getAsInt() : 0,
                    "max", players.has("max") ? players.get("max").getAsInt() : 0, "motd", Modrinth.plain(description), "ping", millis);
            row.add("motdComponent", description);
            return row;
        } catch (Exception unreachable) {
            return offline(name, address);
        }
    }

    private static void packet(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        varInt(packet, body.length);
        packet.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }

    private static void varInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) { out.write(value & 0x7F | 0x80); value >>>= 7; }
        out.write(value);
    }

    private static int varInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    /** Two servers on this machine. */
    private static void defaults(Path folder) throws IOException {
        Files.writeString(folder.resolve("servers.json"), """
                [{"name": "Local Survival", "address": "127.0.0.1:25565"},
                 {"name": "Local Creative", "address": "127.0.0.1:25566"}]
                """);
    }
}
