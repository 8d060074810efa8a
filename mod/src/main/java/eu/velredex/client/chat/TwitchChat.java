/*
 * Reads one Twitch channel anonymously over an IRC WebSocket and prints its messages in Minecraft
 * chat. tick picks the channel from config, times out stalled handshakes, starts connections when
 * the backoff allows and drains a bounded queue that WebSocket callbacks fill. A generation
 * counter ties callbacks to their connection: connect, disconnect and failed bump it, and a
 * callback holding an older id aborts or returns. failed also schedules the retry with growing
 * delay.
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

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Mirrors one anonymous Twitch chat channel to Minecraft's chat window. */
public final class TwitchChat {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Filled on WebSocket callback threads and drained by tick; when full, the oldest message is
     * dropped for the newest.
     */
    private static final ArrayBlockingQueue<TwitchMessage.Message> pending = new ArrayBlockingQueue<>(256);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static volatile WebSocket socket;
    private static volatile int generation;
    private static volatile boolean connecting;
    private static volatile boolean joined;
    /**
     * Time by which the join must be confirmed, 15 s after each connect.
     */
    private static volatile long handshakeDeadline;
    private static volatile String status = "Disconnected";
    /**
     * Read and written only in tick, unlike the volatile fields shared with callbacks.
     */
    private static String channel = "";
    private static volatile long retryAt;
    private static volatile int failures;

    private TwitchChat() {}

    public static String status() {
        return status;
    }

    public static void tick() {
        TwitchImages.sync();
        Minecraft mc = Minecraft.getInstance();
        // Empty when the feature is off or no world is loaded; that differs from any joined
        // channel and so disconnects.
        String wanted = PixoClient.on("twitch_chat") && mc.level != null
                ? PixoClient.text("twitch_chat", "channel").trim().toLowerCase(Locale.ROOT) : "";
        if (wanted.startsWith("#")) wanted = wanted.substring(1);
        // "#My_Chan" becomes "my_chan" and passes, while "my chan" fails the pattern and
        // disconnects.
        if (!wanted.isEmpty() && !wanted.matches("[a-z0-9_]{1,25}")) {
            disconnect();
            status = "Enter a Twitch channel name";
            return;
        }
        // A new channel starts with a fresh backoff.
        if (!wanted.equals(channel)) {
            disconnect();
            channel = wanted;
            failures = 0;
            retryAt = 0;
        }
        if (channel.isEmpty()) return;

        long now = System.currentTimeMillis();
        // An attempt still unconfirmed past the deadline counts as a failure of the current
        // generation, which schedules a retry.
        if (!joined && (socket != null || connecting) && now > handshakeDeadline) failed(generation);
        if (socket == null && !connecting && now >= retryAt) connect();

        // At most 24 messages per tick, so a burst is spread over several ticks.
        for (int i = 0; i < 24; i++) {
            TwitchMessage.Message message = pending.poll();
            if (message == null) break;
            MutableComponent text = Component.literal("[Twitch] ").withColor(0xAD7AFF);
            if (PixoClient.bool("twitch_chat", "timestamps"))
                text.append(Component.literal("[" + LocalTime.now().format(TIME) + "] ").withColor(0x999999));
            // Copy of the tag and optional timestamp, taken before user and text are appended,
            // passed to TwitchImages.attach together with the full line.
            MutableComponent prefix = text.copy();
            text.append(Component.literal(message.user() + ": ").withColor(message.color()))
                    .append(Component.literal(message.text()).withColor(0xFFFFFF));
            TwitchImages.attach(text, prefix, message);
            mc.gui.getChat().addClientSystemMessage(text);
        }
    }

    /**
     * Unlike failed, schedules no retry and drops queued messages; bumping generation makes the
     * old socket's callbacks stop.
     */
    private static void disconnect() {
        generation++;
        connecting = false;
        joined = false;
        WebSocket old = socket;
        socket = null;
        if (old != null) old.abort();
        pending.clear();
        status = "Disconnected";
    }

    private static String command(String line) {
        String rest = line;
        if (rest.startsWith("@")) {
            int space = rest.indexOf(' ');
            if (space < 0) return "";
            rest = rest.substring(space + 1);
        }
        if (rest.startsWith(":")) {
            int space = rest.indexOf(' ');
            if (space < 0) return "";
            rest = rest.substring(space + 1);
        }
        int end = rest.indexOf(' ');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /**
     * The id check, under the lock, lets only the first of several failure paths of one connection
     * act. Delay doubles from 5 s: failures 0 to 4 give 5, 10, 20, 40 and 80 s, and 5 or more give
     * 160 s, capped at 120 s.
     */
    private static synchronized void failed(int id) {
        if (id != generation) return;
        generation++;
        connecting = false;
        joined = false;
        WebSocket old = socket;
        socket = null;
        if (old != null) old.abort();
        retryAt = System.currentTimeMillis() + Math.min(120_000, 5_000L << Math.min(5, failures++));
        status = "Disconnected; retrying";
    }

    private static void connect() {
        int id = ++generation;
        String target = channel;
        connecting = true;
        joined = false;
        handshakeDeadline = System.currentTimeMillis() + 15_000;
        status = "Connecting to " + target;

        // With the custom layout, a Twitch tab is added to the first window unless some enabled
        // filter's text is exactly "[Twitch]"; its rule matches the prefix tick puts on each line.
        if (ChatSystem.custom()) {
            ChatLayout layout = ChatSystem.layout();
            boolean exists = layout.windows.stream().flatMap(w -> w.tabs.stream())
                    .flatMap(t -> t.filters.stream())
                    .anyMatch(f -> f.enabled && f.contains.equals("[Twitch]"));
            if (!exists) {
                ChatLayout.Tab tab = layout.addTab(layout.windows.getFirst());
                if (tab != null) {
                    tab.name = "Twitch";
                    ChatLayout.Filter rule = new ChatLayout.Filter();
                    rule.name = "Twitch";
                    rule.contains = "[Twitch]";
                    rule.startsWith = true;
                    rule.ignoreOwn = false;
                    tab.filters.add(rule);
                    ChatSystem.saved();
                }
            }
        }

        // The endpoint can be replaced with the velredex.twitch.url system property.
        CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(System.getProperty("velredex.twitch.url", "wss://irc-ws.chat.twitch.tv:443")), new WebSocket.Listener() {
                    // Per-connection state: text awaiting its last frame part, and recent message
                    // ids in insertion order for de-duplication.
                    final StringBuilder fragment = new StringBuilder();
                    final Set<String> seen = new LinkedHashSet<>();

                    @Override
                    public void onOpen(WebSocket ws) {
                        if (id != generation) {
                            ws.abort();
                            return;
                        }
                        socket = ws;
                        connecting = false;
                        // Demand starts at one; each onText requests the next after handling, so
                        // frames arrive one at a time.
                        ws.request(1);
                        // Anonymous read-only login, each send chained after the previous so the
                        // server sees them in order; any failed send counts as a connection
                        // failure.
                        ws.sendText("CAP REQ :twitch.tv/tags twitch.tv/commands\r\n", true)
                                .thenCompose(v -> ws.sendText("PASS SCHMOOPIIE\r\n", true))
                                .thenCompose(v -> ws.sendText("NICK justinfan"
                                        + ThreadLocalRandom.current().nextInt(10_000, 999_999) + "\r\n", true))
                                .thenCompose(v -> ws.sendText("JOIN #" + target + "\r\n", true))
                                .exceptionally(error -> {
                                    failed(id);
                                    return null;
                                });
                    }

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        if (id != generation) {
                            ws.abort();
                            return null;
                        }
                        // Buffered text over 64 KiB drops the connection instead of growing
                        // further.
                        if (fragment.length() + data.length() > 65_536) {
                            failed(id);
                            return null;
                        }
                        fragment.append(data);
                        if (last) {
                            String batch = fragment.toString();
                            fragment.setLength(0);
                            for (String line : batch.split("\r?\n")) {
                                String command = command(line);
                                // The server's PING is answered with PONG and the same argument.
                                if (line.startsWith("PING ")) ws.sendText("PONG " + line.substring(5) + "\r\n", true);
                                else if (command.equals("RECONNECT")) {
                                    failed(id);
                                    return null;
                                } else {
                                    // End of the names list (366) or the channel's ROOMSTATE
                                    // confirms the join and resets the failure count.
                                    if (command.equals("366") || command.equals("ROOMSTATE")) {
                                        joined = true;
                                        status = "Connected to " + target;
                                        failures = 0;
                                    }
                                    if (command.equals("NOTICE") && line.toLowerCase(Locale.ROOT)
                                            .contains("authentication")) {
                                        failed(id);
                                        // Set after failed so it replaces the generic retry
                                        // status.
                                        status = "Twitch rejected the read-only connection";
                                        return null;
                                    }
                                    TwitchMessage.Message message = TwitchMessage.parse(line);
                                    // Messages without an id always pass; others only the first
                                    // time. The set keeps the 1,024 newest ids by evicting the
                                    // first inserted.
                                    if (message != null && (message.id().isEmpty() || seen.add(message.id()))) {
                                        if (seen.size() > 1_024) seen.remove(seen.iterator().next());
                                        // The generation may have moved on while this frame was
                                        // handled.
                                        if (id != generation) return null;
                                        if (!pending.offer(message)) {
                                            pending.poll();
                                            pending.offer(message);
                                        }
                                    }
                                }
                            }
                        }
                        ws.request(1);
                        return null;
                    }

                    // A close or error goes through failed, so a retry is scheduled unless this
                    // connection was already superseded.
                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                        failed(id);
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        failed(id);
                    }
                })
                .exceptionally(error -> {
                    failed(id);
                    return null;
                });
    }
}
