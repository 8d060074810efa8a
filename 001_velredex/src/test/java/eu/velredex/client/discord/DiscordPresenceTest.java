package eu.velredex.client.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DiscordPresenceTest {
    @Test
    void buildsTheActivityForMenuSingleplayerAndServer() {
        JsonObject menu = DiscordPresence.activity(DiscordPresence.Place.MENU, "", 1000L, true, true, true, true);
        assertEquals("In the main menu", menu.get("details").getAsString());
        assertEquals(1000L, menu.getAsJsonObject("timestamps").get("start").getAsLong());
        assertEquals("velredex", menu.getAsJsonObject("assets").get("large_image").getAsString());
        assertEquals("Singleplayer", DiscordPresence.activity(DiscordPresence.Place.SINGLEPLAYER, "", 0L, true, true, true, true).get("details").getAsString());
        JsonObject server = DiscordPresence.activity(DiscordPresence.Place.SERVER, "play.arena.example", 0L, true, true, true, true);
        assertEquals("Multiplayer", server.get("details").getAsString());
        assertEquals("play.arena.example", server.get("state").getAsString());
    }

    @Test
    void optionsHideTheAddressTimeAndLogoAndClearTheMenu() {
        JsonObject server = DiscordPresence.activity(DiscordPresence.Place.SERVER, "play.arena.example", 0L, false, false, true, false);
        assertFalse(server.has("state") || server.has("timestamps") || server.has("assets"));
        assertNull(DiscordPresence.activity(DiscordPresence.Place.MENU, "", 0L, true, true, false, true));
        assertEquals("Hosting a world", DiscordPresence.activity(DiscordPresence.Place.HOSTING, "", 0L, true, true, false, true).get("details").getAsString());
    }

    @Test
    void framesAreLittleEndianAndPingsAreAnswered() throws Exception {
        Loop loop = new Loop();
        DiscordPresence.write(loop, 3, "{\"p\":1}");
        DiscordPresence.write(loop, 1, "{\"evt\":\"READY\"}");
        loop.input = ByteBuffer.wrap(loop.output.toByteArray()); loop.output.reset();
        assertEquals("READY", DiscordPresence.read(loop).get("evt").getAsString());
        ByteBuffer pong = ByteBuffer.wrap(loop.output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4, pong.getInt());
        assertEquals(7, pong.getInt());
        assertEquals("{\"p\":1}", StandardCharsets.UTF_8.decode(pong).toString());
    }

    /** Reads what was queued in {@code input}, keeps what is written. */
    private static final class Loop implements ByteChannel {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteBuffer input = ByteBuffer.allocate(0);
        @Override public int read(ByteBuffer target) { if (!input.hasRemaining()) return -1; int n = Math.min(target.remaining(), input.remaining()); for (int i = 0; i < n; i++) target.put(input.get()); return n; }
        @Override public int write(ByteBuffer source) { int n = source.remaining(); while (source.hasRemaining()) output.write(source.get()); return n; }
        @Override public boolean isOpen() { return true; }
        @Override public void close() {}
    }
}
