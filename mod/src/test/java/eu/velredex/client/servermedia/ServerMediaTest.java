/*
 * Tests ServerMedia in two ways: with an index.json already in the game's cache, and with a local
 * HTTP server whose base URL is set in ServerMedia.PROPERTY. In the download case, the index is
 * fetched and written to the cache. Every icon fetch is checked against the SHA-256 in the index,
 * so a tampered body throws. The last assertion shows that verified bytes are still returned after
 * the server stops.
 */
package eu.velredex.client.servermedia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMediaTest {
    /**
     * These bytes are no image; only their length and SHA-256 go into INDEX.
     */
    private static final byte[] PNG = "not checked here, only hashed".getBytes(StandardCharsets.UTF_8);
    /**
     * The hash and byte count come from PNG, so only PNG itself passes the check.
     */
    private static final String INDEX = "{\"schema\":1,\"servers\":[{\"id\":\"hub\",\"name\":\"Hub\",\"addresses\":[\"*.hub.example\"],"
            + "\"icon\":{\"path\":\"minecraft_servers/hub/icon.png\",\"sha256\":\"" + ServerMedia.sha256(PNG) + "\",\"bytes\":" + PNG.length + ",\"width\":64,\"height\":64}}]}";
    /**
     * Only the download test sets this. stop shuts it down and clears the property, so that the
     * other test has no remote base.
     */
    private HttpServer host;

    @AfterEach
    void stop() { System.clearProperty(ServerMedia.PROPERTY); if (host != null) host.stop(0); }

    @Test
    void findsAServerByWildcardFromItsCachedIndex(@TempDir Path game) throws IOException {
        // initialize reads the index from velredex/cache/server-media under the game directory.
        Path cache = Files.createDirectories(game.resolve("velredex/cache/server-media"));
        Files.writeString(cache.resolve("index.json"), INDEX);
        ServerMedia.initialize(game);
        // Case and the port don't matter, and *.hub.example also covers the two labels eu.play.
        assertEquals("hub", ServerMedia.find("eu.play.HUB.example:25565").id());
        // This address ends in .org, so nothing matches.
        assertNull(ServerMedia.find("hub.example.org"));
    }

    @Test
    void downloadsTheIndexAndChecksImagesAgainstTheirHash(@TempDir Path game) throws Exception {
        // The map can be changed, so the icon can be swapped while the server runs.
        Map<String, byte[]> files = new java.util.HashMap<>(Map.of("/media/index.json", INDEX.getBytes(StandardCharsets.UTF_8), "/media/minecraft_servers/hub/icon.png", PNG));
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A path that isn't in the map answers 404 with no body (length -1).
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        // Index and icon paths are resolved under the /media/ base.
        System.setProperty(ServerMedia.PROPERTY, "http://127.0.0.1:" + host.getAddress().getPort() + "/media/");
        ServerMedia.initialize(game);
        // refresh returns before the index is in, hence the wait of up to 100 polls of 50 ms.
        ServerMedia.refresh(System.currentTimeMillis());
        for (int i = 0; i < 100 && ServerMedia.find("lobby.hub.example") == null; i++) Thread.sleep(50);
        ServerMediaIndex.Asset icon = ServerMedia.find("lobby.hub.example").icon();
        assertEquals(INDEX, Files.readString(game.resolve("velredex/cache/server-media/index.json")));
        // The substring keeps PNG's length, so only the hash can catch the change.
        files.put("/media/minecraft_servers/hub/icon.png", "tampered, same length as before!".substring(0, PNG.length).getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> ServerMedia.bytes(icon));
        files.put("/media/minecraft_servers/hub/icon.png", PNG);
        assertArrayEquals(PNG, ServerMedia.bytes(icon));
        // With the server gone, the bytes must come from the earlier good fetch.
        host.stop(0); host = null;
        assertArrayEquals(PNG, ServerMedia.bytes(icon));
    }
}
