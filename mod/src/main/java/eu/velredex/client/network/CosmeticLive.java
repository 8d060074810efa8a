/*
 * Keeps at most one live WebSocket to the account API, opened from update() with the current token
 * and player list. Once it is open, an update sends a subscribe message only when the list
 * changed. The Listener joins text fragments into one message, passes each JSON object to
 * AccountService.acceptLive and stamps snapshot, which connected() reads. Connection state is
 * guarded by the class lock. lost() and failed() turn a broken socket into a retry delay, and a
 * token change or close() drops the socket.
 */
package eu.velredex.client.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Live cosmetics channel of the account API: a WebSocket that takes the subscribed players and pushes
 * {@code {serverTime?, players:[...]}} snapshots to {@link AccountService#acceptLive}. Its address is the system
 * property {@code velredex.live.url}; unset, the channel stays off and {@code /v1/sync} carries the players.
 */
public final class CosmeticLive {
    static final String PROPERTY = "velredex.live.url";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static volatile WebSocket socket;
    /**
     * Chain of outgoing sends: each waits for the previous, because a WebSocket allows only one
     * sendText outstanding at a time. handle() swallows a failed send so later ones still go out.
     */
    private static CompletableFuture<?> sending = CompletableFuture.completedFuture(null);
    private static String token = "";
    /**
     * sent is the list last subscribed on the open socket; null makes the next update or open send
     * the list again.
     */
    private static List<String> players = List.of(), sent;
    private static volatile long snapshot;
    private static long retry;
    private static int failures;
    private static boolean connecting, closed;

    /** True while the socket is open and its last snapshot is recent; peers then come from here, not from sync. */
    public static boolean connected() { return socket != null && System.currentTimeMillis() - snapshot < 60_000L; }

    public static synchronized void update(String token, List<String> visible) {
        String endpoint = System.getProperty(PROPERTY, "").strip();
        if (closed) return;
        // A token change aborts the socket opened for the old token. An attempt still connecting
        // with the old token is aborted in opened(), because its owner no longer matches.
        if (endpoint.isEmpty() || token.isEmpty() || !token.equals(CosmeticLive.token)) { drop(); CosmeticLive.token = token; }
        players = visible;
        if (endpoint.isEmpty() || token.isEmpty()) return;
        if (socket == null) {
            long now = System.currentTimeMillis();
            if (connecting || now < retry) return;
            connecting = true;
            try {
                HTTP.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(15)).subprotocols("velredex-live-v1").header("Authorization", "Bearer " + token)
                        .buildAsync(URI.create(endpoint), new Listener(token)).whenComplete((created, error) -> opened(created, error, token));
            } catch (RuntimeException invalid) { connecting = false; failed(); }
            return;
        }
        if (!players.equals(sent)) send(socket);
    }

    private static synchronized void opened(WebSocket created, Throwable error, String owner) {
        connecting = false;
        if (error != null) { failed(); return; }
        if (closed || !owner.equals(token)) { created.abort(); return; }
        socket = created; failures = 0; sent = null; send(created);
    }

    private static void send(WebSocket target) {
        JsonObject message = new JsonObject(); JsonArray ids = new JsonArray(); players.forEach(ids::add);
        message.addProperty("type", "subscribe"); message.add("players", ids); sent = players;
        String text = message.toString();
        sending = sending.handle((ignored, error) -> null).thenCompose(ignored -> target.sendText(text, true));
    }

    /**
     * The shift binds after the subtraction, so the delay doubles per failure up to four: 15, 30,
     * 60, then 120 seconds.
     */
    private static void failed() { failures = Math.min(4, failures + 1); retry = System.currentTimeMillis() + (15_000L << failures - 1); }

    private static void drop() {
        WebSocket old = socket; socket = null; sent = null; snapshot = 0L;
        if (old != null) old.abort();
    }

    private static synchronized void lost(WebSocket from) { if (socket != from) return; drop(); failed(); }

    public static synchronized void close() { closed = true; drop(); }

    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();
        private final String owner;
        Listener(String owner) { this.owner = owner; }

        @Override public CompletionStage<?> onText(WebSocket from, CharSequence data, boolean last) {
            text.append(data);
            // Above 1 << 20 buffered characters the socket is aborted instead of the buffer
            // growing further.
            if (text.length() > 1 << 20) { from.abort(); lost(from); return null; }
            if (last) {
                String message = text.toString(); text.setLength(0);
                try {
                    // A message from a socket that has been replaced, or from one opened for an
                    // older token, is ignored.
                    synchronized (CosmeticLive.class) { if (socket != from || !owner.equals(token)) return null; }
                    AccountService.acceptLive(JsonParser.parseString(message).getAsJsonObject());
                    snapshot = System.currentTimeMillis();
                } catch (RuntimeException invalid) { from.abort(); lost(from); return null; }
            }
            // Asks for the next message; without this call the listener receives nothing more.
            from.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket from, int status, String reason) { lost(from); return null; }
        @Override public void onError(WebSocket from, Throwable error) { lost(from); }
    }

    private CosmeticLive() {}
}
