/*
 * Streams a Twitch channel's chat into the game chat over an anonymous IRC WebSocket. tick() is
 * called repeatedly: it reads the wanted channel from settings, connects or reconnects as needed,
 * enforces a handshake deadline and turns queued messages into chat lines. The listener callbacks
 * talk to tick() only through the bounded pending queue and volatile fields. A generation counter
 * ties each connection attempt to its callbacks, so callbacks from an older attempt do nothing or
 * abort their socket. failed() schedules a retry with backoff, while disconnect() tears down
 * without scheduling one.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/** Optional anonymous receive-only Twitch IRC connection into the chat history. */
public final class TwitchChat {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Handoff from the socket callbacks to tick(). When the queue is full, onText drops the oldest
     * message to make room.
     */
    private static final ArrayBlockingQueue<TwitchMessage.Message> pending = new ArrayBlockingQueue<>(256);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static volatile WebSocket socket;
    /**
     * Every connect, disconnect and failure increments generation, which invalidates the ids
     * captured by earlier listeners. failures counts consecutive failures and drives the backoff.
     */
    private static volatile int generation, failures;
    private static volatile boolean connecting, joined;
    private static volatile long retryAt, handshakeDeadline;
    private static volatile String status = "Disconnected";
    /**
     * Read and written only by tick() and by connect(), which tick() calls. An empty value means
     * no connection is wanted.
     */
    private static String channel = "";

    public static String status() { return status; }

    public static void tick() {
        TwitchImages.sync();
        class_310 mc = class_310.method_1551();
        // The result is empty when the feature is off or mc.field_1687 is null, and that tears
        // down any connection below.
        String wanted = PixoClient.on("twitch_chat") && mc.field_1687 != null ? PixoClient.text("twitch_chat", "channel").trim().toLowerCase(Locale.ROOT) : "";
        if (wanted.startsWith("#")) wanted = wanted.substring(1);
        if (!wanted.isEmpty() && !wanted.matches("[a-z0-9_]{1,25}")) { disconnect(); status = "Enter a Twitch channel name"; return; }
        // Switching to a new channel clears the backoff, so the next step connects at once.
        if (!wanted.equals(channel)) { disconnect(); channel = wanted; failures = 0; retryAt = 0L; }
        if (channel.isEmpty()) return;
        long now = System.currentTimeMillis();
        // An open socket or attempt in progress that has not confirmed a join within 15 seconds
        // counts as a failure.
        if (!joined && (socket != null || connecting) && now > handshakeDeadline) failed(generation);
        if (socket == null && !connecting && now >= retryAt) connect();
        // At most 24 messages are handled per tick, so a burst is spread over several ticks.
        for (int i = 0; i < 24; i++) {
            TwitchMessage.Message message = pending.poll();
            if (message == null) break;
            class_5250 text = class_2561.method_43470("[Twitch] ").method_54663(0xAD7AFF);
            if (PixoClient.bool("twitch_chat", "timestamps"))
                text.method_10852(class_2561.method_43470("[" + LocalTime.now().format(TIME) + "] ").method_54663(0x999999));
            // Copies the "[Twitch] " and timestamp part before the user and text are appended, so
            // TwitchImages can rebuild the line around it.
            class_5250 prefix = text.method_27661();
            text.method_10852(class_2561.method_43470(message.user() + ": ").method_54663(message.color()))
                    .method_10852(class_2561.method_43470(message.text()).method_54663(0xFFFFFF));
            TwitchImages.attach(text, prefix, message);
            mc.field_1705.method_1743().method_1812(text);
        }
    }

    /**
     * Unlike failed(), this sets no retryAt and discards queued messages.
     */
    private static void disconnect() {
        generation++;
        connecting = false;
        joined = false;
        WebSocket old = socket; socket = null;
        if (old != null) old.abort();
        pending.clear();
        status = "Disconnected";
    }
    /**
     * Stale ids are ignored, so an error followed by a close on the same socket counts as one
     * failure.
     */
    private static synchronized void failed(int id) {
        if (id != generation) return;
        generation++; connecting = false; joined = false;
        WebSocket old = socket; socket = null; if (old != null) old.abort();
        // Each failure doubles the delay, with the shift capped at 5: failures 0, 1 and 2 give 5,
        // 10 and 20 seconds. From the sixth failure on, 5000<<5 = 160 s is clamped to 120 s.
        retryAt = System.currentTimeMillis() + Math.min(120_000L, 5_000L << Math.min(5, failures++));
        status = "Disconnected; retrying";
    }

    private static void connect() {
        // id and target are captured, so the callbacks keep this attempt's values even after
        // channel changes.
        int id = ++generation; String target = channel; connecting = true; joined = false;
        handshakeDeadline = System.currentTimeMillis() + 15_000L;
        status = "Connecting to " + target;
        // With a custom layout, adds a "Twitch" tab to the first window with a filter for lines
        // starting with "[Twitch]". This is skipped if an enabled filter with that text already
        // exists.
        if (ChatSystem.custom()) { var l = ChatSystem.layout(); boolean exists = l.windows.stream().flatMap(w -> w.tabs.stream()).flatMap(t -> t.filters.stream()).anyMatch(f -> f.enabled && f.contains.equals("[Twitch]")); if (!exists) { var tab = l.addTab(l.windows.getFirst()); if (tab != null) { tab.name = "Twitch"; var rule = new ChatLayout.Filter(); rule.name = "Twitch"; rule.contains = "[Twitch]"; rule.startsWith = true; rule.ignoreOwn = false; tab.filters.add(rule); ChatSystem.saved(); } } }
        CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10)).buildAsync(URI.create("wss://irc-ws.chat.twitch.tv:443"), new WebSocket.Listener() {
            final StringBuilder fragment = new StringBuilder(); final Set<String> seen = new LinkedHashSet<>();
            // The sends are chained, so the capability request, PASS, NICK and JOIN go out in that
            // order. A failed send fails the attempt.
            @Override public void onOpen(WebSocket ws) { if (id != generation) { ws.abort(); return; } socket = ws; connecting = false; ws.request(1); ws.sendText("CAP REQ :twitch.tv/tags twitch.tv/commands\r\n", true)
                    .thenCompose(v -> ws.sendText("PASS SCHMOOPIIE\r\n", true)).thenCompose(v -> ws.sendText("NICK justinfan" + ThreadLocalRandom.current().nextInt(10000, 999999) + "\r\n", true)).
                    thenCompose(v -> ws.sendText("JOIN #" + target + "\r\n", true)).exceptionally(e -> { failed(id); return null; }); }
            @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                if (id != generation) { ws.abort(); return null; }
                // Caps one assembled message at 65,536 characters.
                if (fragment.length() + data.length() > 65_536) { failed(id); return null; } fragment.append(data);
                if (last) { String batch = fragment.toString(); fragment.setLength(0); for (String line : batch.split("\r?\n")) {
                    if (line.startsWith("PING ")) ws.sendText("PONG " + line.substring(5) + "\r\n", true);
                    else if (line.contains(" RECONNECT")) { failed(id); return null; }
                    else { if (line.contains(" 366 ") || line.contains(" ROOMSTATE #")) { joined = true; status = "Connected to " + target; failures = 0; }
                        if (line.contains(" NOTICE ") && line.toLowerCase(Locale.ROOT).contains("authentication")) { failed(id); status = "Twitch rejected the read-only connection"; return null; }
                        // Messages without an id are always queued, and messages with an id only
                        // on first sight. Past 1024 ids, the oldest seen id is evicted.
                        var message = TwitchMessage.parse(line); if (message != null && (message.id().isEmpty() || seen.add(message.id()))) { if (seen.size() > 1024) seen.remove(seen.iterator().next()); if (id != generation) return null; if (!pending.offer(message)) { pending.poll(); pending.offer(message); } } }
                } }
                // Asks for the next frame; without this request the socket delivers nothing more.
                ws.request(1); return null; }
            @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) { failed(id); return null; }
            @Override public void onError(WebSocket ws, Throwable error) { failed(id); }
        }).exceptionally(e -> { failed(id); return null; });
    }

    private TwitchChat() {}
}
