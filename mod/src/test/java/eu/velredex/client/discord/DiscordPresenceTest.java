/*
 * Checks DiscordPresence at three levels. First, the activity JSON built for each place and option
 * set. Second, the IPC frame format, using an in-memory channel. Third, a full exchange of
 * connect, update and clear with a separate Java process listening in the runtime directory. In
 * the activity() calls, false as the third flag clears the menu activity, while false in the
 * others hides the address, the time and the logo.
 */
package eu.velredex.client.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DiscordPresenceTest {
    @Test
    void buildsTheActivityForMenuSingleplayerAndServer() {
        // 1000L is the start time, copied into timestamps.start.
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
        // With the other three flags false, state, timestamps and assets are left out altogether,
        // not sent empty.
        assertFalse(server.has("state") || server.has("timestamps") || server.has("assets"));
        // Turning off the third flag makes the menu activity null.
        assertNull(DiscordPresence.activity(DiscordPresence.Place.MENU, "", 0L, true, true, false, true));
        // The same flag leaves other places, such as hosting, unchanged.
        assertEquals("Hosting a world", DiscordPresence.activity(DiscordPresence.Place.HOSTING, "", 0L, true, true, false, true).get("details").getAsString());
    }

    @Test
    void framesAreLittleEndianAndPingsAreAnswered() throws Exception {
        Loop loop = new Loop();
        // A frame with opcode 3 is queued ahead of an opcode 1 frame, so read() has to deal with
        // the first before it returns the second.
        DiscordPresence.write(loop, 3, "{\"p\":1}");
        DiscordPresence.write(loop, 1, "{\"evt\":\"READY\"}");
        // Turns what was written into the input and clears the output, so only replies written
        // during read() remain.
        loop.input = ByteBuffer.wrap(loop.output.toByteArray()); loop.output.reset();
        // read() answers the queued opcode 3 frame (the ping, as the test name says) and returns
        // only the later READY payload.
        assertEquals("READY", DiscordPresence.read(loop).get("evt").getAsString());
        ByteBuffer pong = ByteBuffer.wrap(loop.output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The reply header is little-endian: opcode 4, then the payload length 7, which is the
        // byte length of {"p":1}.
        assertEquals(4, pong.getInt());
        assertEquals(7, pong.getInt());
        // The reply echoes the received payload unchanged.
        assertEquals("{\"p\":1}", StandardCharsets.UTF_8.decode(pong).toString());
    }

    @Test
    @Timeout(30)
    void sendsTheMenuActivityToTheDiscordClientAndClearsItOnClose(@TempDir Path game) throws Exception {
        // The Discord stand-in listens where the game looks first ($XDG_RUNTIME_DIR, set by the build for tests).
        Process discord = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "standin.DiscordClient", System.getenv("XDG_RUNTIME_DIR")).redirectErrorStream(true).start();
        // The child's merged output is read line by line as a log of what it received.
        try (BufferedReader out = discord.inputReader()) {
            // Waits for the child to print that it is listening before the game starts, so the
            // connection attempt finds it.
            assertTrue(out.readLine().startsWith("listening "));
            new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                    new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
            PixoClient.initialize(game);
            // The application id is set as a system property before the first tick.
            System.setProperty(DiscordPresence.PROPERTY, "1234567890");
            // A single tick connects and sends the menu activity, as the next two output lines
            // show.
            DiscordPresence.tick();
            assertEquals("connected application 1234567890", out.readLine());
            String activity = out.readLine();
            assertTrue(activity.startsWith("activity "), activity);
            // Drops the 9-character "activity " prefix before parsing the JSON.
            assertEquals("In the main menu", JsonParser.parseString(activity.substring(9)).getAsJsonObject().get("details").getAsString());
            // close() sends a clear, which the listener reports.
            DiscordPresence.close();
            assertEquals("activity cleared", out.readLine());
        } finally {
            // Destroyed in finally, so a failing assertion does not leave the child process
            // running.
            discord.destroy();
        }
    }

    /** Reads what was queued in {@code input}, keeps what is written. */
    private static final class Loop implements ByteChannel {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        /**
         * Starts empty, so a read before anything is queued returns -1 (end of stream).
         */
        ByteBuffer input = ByteBuffer.allocate(0);
        /**
         * Copies at most what fits in target, one byte at a time, and returns -1 once the input is
         * used up.
         */
        @Override public int read(ByteBuffer target) { if (!input.hasRemaining()) return -1; int n = Math.min(target.remaining(), input.remaining()); for (int i = 0; i < n; i++) target.put(input.get()); return n; }
        /**
         * Drains the whole source into output and reports every byte as written.
         */
        @Override public int write(ByteBuffer source) { int n = source.remaining(); while (source.hasRemaining()) output.write(source.get()); return n; }
        @Override public boolean isOpen() { return true; }
        /**
         * Nothing to release, and isOpen keeps reporting true.
         */
        @Override public void close() {}
    }
}
