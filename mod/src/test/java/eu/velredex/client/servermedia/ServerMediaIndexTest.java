/*
 * Parses a schema-1 index with two servers, one addressed by a pattern and carrying an icon, the
 * other by an exact address with a port. It checks which entry find returns for several addresses,
 * and that parse refuses an icon path with ../ or a schema other than 1.
 */
package eu.velredex.client.servermedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServerMediaIndexTest {
    /**
     * The server id fills %s in the path. The hash is 64 'a' characters, with a size of 100 and a
     * 64x64 image.
     */
    private static final String ICON = "{\"path\":\"minecraft_servers/%s/icon.png\",\"sha256\":\"" + "a".repeat(64)
            + "\",\"bytes\":100,\"width\":64,\"height\":64}";

    private static ServerMediaIndex index() {
        return ServerMediaIndex.parse("{\"schema\":1,\"servers\":["
                + "{\"id\":\"hub\",\"name\":\"Hub\",\"addresses\":[\"%.hub.example\"],\"icon\":" + ICON.formatted("hub") + "},"
                + "{\"id\":\"lobby\",\"name\":\"Lobby\",\"addresses\":[\"lobby.hub.example:25566\"]}]}");
    }

    @Test
    void findsServerByWildcardAndExactAddress() {
        ServerMediaIndex index = index();
        assertEquals("hub", index.find("EU.Hub.example").id());
        assertEquals("minecraft_servers/hub/icon.png", index.find("hub.example").icon().path());
        // The exact address with port 25566 picks lobby, while the same host without the port
        // gives hub.
        assertEquals("lobby", index.find("lobby.hub.example:25566").id());
        assertEquals("hub", index.find("lobby.hub.example").id());
        // An address matching no entry gives null.
        assertNull(index.find("other.example"));
        assertEquals("Sample Arena", index.find("play.arena.example").name());
    }

    @Test
    void rejectsUnsafeImagePathsAndWrongSchema() {
        // An icon path that climbs out with ../ throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ServerMediaIndex.parse(
                "{\"schema\":1,\"servers\":[{\"id\":\"x\",\"name\":\"X\",\"addresses\":[],\"icon\":"
                        + ICON.formatted("../x") + "}]}"));
        // Schema 2 is refused even with an empty server list.
        assertThrows(IllegalArgumentException.class, () -> ServerMediaIndex.parse("{\"schema\":2,\"servers\":[]}"));
    }
}
