/*
 * Publishes Discord Rich Presence. tick runs on the client thread: it works out a place and a
 * session start time and builds the activity JSON. Only when the application or the activity text
 * has changed does it store them in the volatile wanted field and queue sync on the single worker.
 * sync alone uses the channel: it disconnects when the application changes, reconnects at most
 * every 20 s, puts sends at least 5 s apart through later, and remembers what was sent. close
 * stops ticks, clears the presence and shuts the worker down.
 */
package eu.velredex.client.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hosting.HostingService;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Discord Rich Presence over Discord's local IPC (a named pipe on Windows, a UNIX socket elsewhere). The client
 * thread only builds the wanted activity; one daemon worker connects, sends it when it changes (at most every
 * 5 s) and clears it when the module is turned off.
 */
public final class DiscordPresence {
    /** Velredex's Discord application id: none ships, so presence stays off until the setting names one. */
    private static final String APPLICATION = "";
    /** The setting: {@code -Dvelredex.discord.app=<application id>}. */
    static final String PROPERTY = "velredex.discord.app";
    enum Place { MENU, SINGLEPLAYER, HOSTING, SERVER }
    private record Wanted(String application, String activity) {}
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "Velredex Discord"); t.setDaemon(true); return t; });
    /**
     * Written by the client thread and read by the worker; the record's equals lets tick skip
     * unchanged states.
     */
    private static volatile Wanted wanted = new Wanted("", "");
    private static volatile boolean closed;
    /**
     * Client-thread state: the place-and-address key of the current session and the time it began,
     * which becomes the activity's start timestamp.
     */
    private static String session = "";
    private static long started;
    // Worker thread only.
    private static ByteChannel pipe;
    private static String connectedTo = "", sent;
    private static long nextConnect, lastSend;
    /**
     * True while a delayed sync is pending, so later never queues a second one.
     */
    private static boolean scheduled;

    public static void tick() {
        if (closed) return;
        Minecraft mc = Minecraft.getInstance();
        Place place = mc.level == null ? Place.MENU : mc.hasSingleplayerServer() ? HostingService.active() ? Place.HOSTING : Place.SINGLEPLAYER : Place.SERVER;
        String address = place == Place.SERVER && mc.getCurrentServer() != null ? mc.getCurrentServer().ip : "";
        // HOSTING counts as SINGLEPLAYER in the session key, so starting to host the open world
        // keeps the elapsed time running.
        String where = (place == Place.HOSTING ? Place.SINGLEPLAYER : place) + "|" + address;
        if (!where.equals(session)) { session = where; started = System.currentTimeMillis(); }
        String application = PixoClient.on("discord_rpc") ? System.getProperty(PROPERTY, APPLICATION).strip() : "";
        JsonObject activity = application.isEmpty() ? null : activity(place, address, started, PixoClient.bool("discord_rpc", "server"), PixoClient.bool("discord_rpc", "time"), PixoClient.bool("discord_rpc", "menu"), PixoClient.bool("discord_rpc", "image"));
        Wanted next = new Wanted(application, activity == null ? "" : activity.toString());
        // Most ticks end here: nothing changed, so no task is queued.
        if (next.equals(wanted)) return;
        wanted = next;
        // execute throws RejectedExecutionException once close has shut the worker down; that
        // exception is ignored.
        try { IO.execute(DiscordPresence::sync); } catch (RuntimeException stopped) {}
    }

    /** The activity shown for a place, or null to clear it; the server address appears only with the server option. */
    static JsonObject activity(Place place, String address, long start, boolean server, boolean time, boolean menu, boolean image) {
        // Returning null makes tick store an empty activity, which sync then sends as a null
        // activity to clear the presence.
        if (place == Place.MENU && !menu) return null;
        JsonObject activity = new JsonObject();
        activity.addProperty("details", switch (place) { case MENU -> "In the main menu"; case SINGLEPLAYER -> "Singleplayer"; case HOSTING -> "Hosting a world"; case SERVER -> "Multiplayer"; });
        if (place == Place.SERVER && server && !address.isBlank()) activity.addProperty("state", address.strip());
        if (time) { JsonObject timestamps = new JsonObject(); timestamps.addProperty("start", start); activity.add("timestamps", timestamps); }
        if (image) { JsonObject assets = new JsonObject(); assets.addProperty("large_image", "velredex"); assets.addProperty("large_text", "Velredex"); activity.add("assets", assets); }
        return activity;
    }

    private static void sync() {
        // wanted is read once, so this pass works on one consistent state even if tick replaces it
        // meanwhile.
        Wanted now = wanted;
        try {
            // An empty or changed application closes the old connection, clearing what it showed
            // first.
            if (now.application().isEmpty() || !now.application().equals(connectedTo)) disconnect(true);
            // If sent equals the activity, Discord already shows it; after close, nothing new is
            // sent.
            if (now.application().isEmpty() || closed || now.activity().equals(sent)) return;
            long time = System.currentTimeMillis();
            if (pipe == null) {
                if (time < nextConnect) { later(nextConnect - time); return; }
                pipe = connect(now.application());
                // No candidate answered the handshake, so the next attempt waits 20 s.
                if (pipe == null) { nextConnect = time + 20_000L; later(20_000L); return; }
                // A fresh connection has shown nothing yet, so sent is reset and the activity goes
                // out even if it matches the previous one.
                connectedTo = now.application(); sent = null;
            }
            // Rate limit: with lastSend at 10 000 and time at 12 000, the send is put off by 3 000
            // ms. The delayed sync then reads the newest wanted value, so changes in between are
            // never sent.
            if (time < lastSend + 5_000L) { later(lastSend + 5_000L - time); return; }
            activity(now.activity().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(now.activity()));
            sent = now.activity(); lastSend = time;
        } catch (IOException | RuntimeException error) {
            // Any failure drops the connection without trying to clear it and retries after 20 s.
            disconnect(false); nextConnect = System.currentTimeMillis() + 20_000L; later(20_000L);
        }
    }

    private static void later(long millis) {
        // One delayed sync is enough, because it reads wanted when it runs; closed stops any
        // rescheduling.
        if (scheduled || closed) return;
        scheduled = true;
        IO.schedule(() -> { scheduled = false; sync(); }, millis, TimeUnit.MILLISECONDS);
    }

    private static ByteChannel connect(String application) throws IOException {
        for (String name : candidates()) {
            ByteChannel channel;
            try {
                // A name starting with two backslashes is a Windows named pipe, opened as a file;
                // other names are UNIX sockets, skipped when absent or refusing.
                if (name.startsWith("\\\\")) channel = new RandomAccessFile(name, "rw").getChannel();
                else { Path path = Path.of(name); if (!Files.exists(path)) continue; SocketChannel socket = SocketChannel.open(StandardProtocolFamily.UNIX); try { socket.connect(UnixDomainSocketAddress.of(path)); } catch (IOException refused) { socket.close(); continue; } channel = socket; }
            } catch (IOException | RuntimeException missing) { continue; }
            // Handshake: opcode 0 with version 1 and the client id. The first reply must carry evt
            // READY; otherwise the channel is closed and the next candidate is tried.
            try {
                JsonObject hello = new JsonObject(); hello.addProperty("v", 1); hello.addProperty("client_id", application);
                write(channel, 0, hello.toString());
                JsonObject ready = read(channel);
                if (!"READY".equals(text(ready, "evt"))) throw new IOException("Discord refused the handshake");
                return channel;
            } catch (IOException | RuntimeException failed) { channel.close(); }
        }
        return null;
    }

    private static List<String> candidates() {
        List<String> paths = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            for (int i = 0; i < 10; i++) paths.add("\\\\?\\pipe\\discord-ipc-" + i);
            return paths;
        }
        List<Path> roots = new ArrayList<>();
        for (String variable : List.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) { String value = System.getenv(variable); if (value != null && !value.isBlank()) roots.add(Path.of(value)); }
        roots.add(Path.of("/tmp"));
        // Each root is tried plain and then under two subdirectories, with ten socket names in
        // each; the first that connects and completes the handshake is used.
        for (Path root : roots) for (String sub : List.of("", "app/com.discordapp.Discord", "snap.discord")) for (int i = 0; i < 10; i++) paths.add(root.resolve(sub).resolve("discord-ipc-" + i).toString());
        return paths;
    }

    private static void activity(JsonElement activity) throws IOException {
        // pid names this game process, and each command carries a fresh random UUID as its nonce.
        JsonObject args = new JsonObject(); args.addProperty("pid", ProcessHandle.current().pid()); args.add("activity", activity);
        JsonObject command = new JsonObject(); command.addProperty("cmd", "SET_ACTIVITY"); command.add("args", args); command.addProperty("nonce", UUID.randomUUID().toString());
        write(pipe, 1, command.toString());
        // The reply is read and dropped so the next command starts on a frame boundary; a close
        // frame or end of stream raises IOException.
        read(pipe);
    }

    private static void disconnect(boolean clear) {
        if (pipe == null) return;
        // Clearing is best effort: the channel is closed and the state reset either way.
        try { if (clear && sent != null && !sent.isEmpty()) activity(JsonNull.INSTANCE); } catch (IOException | RuntimeException ignored) {}
        try { pipe.close(); } catch (IOException ignored) {}
        pipe = null; sent = null; connectedTo = "";
    }

    /** Frames are a little-endian opcode and length, then UTF-8 JSON: 0 handshake, 1 frame, 2 close, 3 ping, 4 pong. */
    static void write(ByteChannel channel, int opcode, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // flip makes the frame readable, and the loop below repeats write until all of it is out;
        // for example, the body {} gives a 10-byte frame.
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) channel.write(frame);
    }

    /** Reads the next reply, answering pings on the way. */
    static JsonObject read(ByteChannel channel) throws IOException {
        while (true) {
            ByteBuffer header = fill(channel, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN));
            int opcode = header.getInt(), length = header.getInt();
            // A negative length or one over 64 KiB is treated as a broken stream instead of being
            // allocated.
            if (length < 0 || length > 65_536) throw new IOException("Discord frame size");
            String body = new String(fill(channel, ByteBuffer.allocate(length)).array(), StandardCharsets.UTF_8);
            if (opcode == 2) throw new IOException("Discord closed the connection");
            // A ping body is echoed back as a pong; frames with other opcodes, such as 0 or 4, are
            // read and skipped.
            if (opcode == 3) { write(channel, 4, body); continue; }
            if (opcode == 1) return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private static ByteBuffer fill(ByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw new EOFException("Discord pipe closed");
        return buffer.flip();
    }

    /**
     * A missing or non-primitive key gives an empty string, so the READY check fails without
     * throwing.
     */
    private static String text(JsonObject json, String key) { return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : ""; }

    public static void close() {
        if (closed) return;
        closed = true; wanted = new Wanted("", "");
        // The clearing disconnect runs on the worker, which owns the channel, and is waited for at
        // most 800 ms; a failure or timeout is ignored and the worker is then stopped.
        try { IO.submit(() -> disconnect(true)).get(800, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
        IO.shutdownNow();
    }

    private DiscordPresence() {}
}
