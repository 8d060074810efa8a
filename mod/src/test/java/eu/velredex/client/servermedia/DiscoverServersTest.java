/*
 * Opens a one-time game server on loopback that speaks the length-prefixed status exchange, and
 * finds a port that nothing listens on. Both go into discover/servers.json under the Services data
 * directory. The test then checks that DiscoverServers ranks the reachable server first with its
 * players, maximum, joined MOTD and ping, and lists the other as Offline with 0 players. The two
 * varInt helpers frame every packet that server reads and writes.
 */
package eu.velredex.client.servermedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.services.Services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Discover tab's list, against the services stand-in's directory, which asks each listed server for its status. */
class DiscoverServersTest {
    /**
     * Writes seven bits per byte, low bits first, with the high bit set while more follow, so 300
     * becomes 0xAC 0x02. The unsigned shift makes a negative value end after five bytes.
     */
    private static void varInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) { out.write(value & 0x7F | 0x80); value >>>= 7; }
        out.write(value);
    }

    /**
     * b starts at 0x80 only to enter the loop. Reading stops at the first byte without the high
     * bit, and the end of the stream is an IOException.
     */
    private static int varInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) { b = in.read(); if (b < 0) throw new IOException("closed"); value |= (b & 0x7F) << shift; }
        return value;
    }

    /** A game server's status answer, once: after the handshake and the status request, its status, then the pong. */
    private static ServerSocket server(String status) throws IOException {
        // A backlog of 1 on loopback, as only one connection is served.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            try (Socket client = server.accept(); InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
                // The handshake and then the status request are each read by their length and
                // discarded.
                in.readNBytes(varInt(in));
                in.readNBytes(varInt(in));
                byte[] json = status.getBytes(StandardCharsets.UTF_8);
                // The response is packet id 0 followed by the JSON as a VarInt-prefixed string.
                // The whole packet is then sent behind its own VarInt length.
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(0x00);
                varInt(packet, json.length);
                packet.write(json);
                varInt(out, packet.size());
                packet.writeTo(out);
                // The ping packet, id included, is echoed back unchanged as the pong.
                byte[] ping = in.readNBytes(varInt(in));
                varInt(out, ping.length);
                out.write(ping);
            } catch (IOException ignored) {}
        });
        return server;
    }

    @Test
    void listsTheServersRankedWithTheStatusEachGaveAndTheUnreachableOffline(@TempDir Path data) throws Exception {
        int closed;
        // Binding and closing a socket leaves a port nobody listens on, so this entry can't be
        // reached.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = gone.getLocalPort(); }
        // The description is split into a text part and a coloured extra part, which the row must
        // join into "A busy hub".
        try (ServerSocket hub = server("{\"players\":{\"max\":20,\"online\":7},\"description\":{\"text\":\"A busy \",\"extra\":[{\"text\":\"hub\",\"color\":\"gold\"}]}}")) {
            Files.createDirectories(data.resolve("discover"));
            Files.writeString(data.resolve("discover/servers.json"), "[{\"name\": \"Quiet Place\", \"address\": \"127.0.0.1:" + closed + "\"},"
                    + " {\"name\": \"Busy Hub\", \"address\": \"127.0.0.1:" + hub.getLocalPort() + "\"}]");
            // Set before Services.start, so the started instance reads this servers.json.
            System.setProperty("velredex.services.data", data.toString());
            try (Services services = Services.start(0)) {
                services.settings().forEach(System::setProperty);
                DiscoverServers.update(true);
                // Waits for the status checks in up to 200 steps of 25 ms, about 5 seconds.
                for (int i = 0; i < 200 && DiscoverServers.top().isEmpty(); i++) Thread.sleep(25);
                List<DiscoverServers.Row> rows = DiscoverServers.top();
                // Busy Hub comes first with 7 players, although Quiet Place is listed first in the
                // file.
                assertEquals(List.of("Busy Hub", "Quiet Place"), rows.stream().map(DiscoverServers.Row::name).toList());
                assertEquals(List.of(7, 0), rows.stream().map(DiscoverServers.Row::online).toList());
                assertEquals(20, rows.getFirst().max());
                assertEquals("A busy hub", rows.getFirst().motd());
                assertTrue(rows.getFirst().ping() >= 0);
                // The unreachable server shows "Offline" as its MOTD.
                assertEquals("Offline", rows.getLast().motd());
                assertEquals("Top 2 online servers", DiscoverServers.status());
            }
        }
    }
}
