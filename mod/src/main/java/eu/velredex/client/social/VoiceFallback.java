/*
 * Keeps a fallback voice channel running through a WebSocket relay, beside the voice chat mod's
 * own server connection. A periodic tick signs in with the account's relay token and sends
 * presence: a hashed room for the current server and dimension, plus the ids of nearby players.
 * The same tick starts or stops a microphone thread. Frames passed to capture are Opus-encoded and
 * sent as binary messages, while incoming binary messages go to one daemon audio thread that
 * decodes them and plays them through per-sender speakers. Text messages carry call signalling,
 * and an epoch counter bumped by close makes callbacks from earlier connections discard
 * themselves.
 */
package eu.velredex.client.social;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.config.ServerConfig;
import de.maxhenkel.voicechat.gui.onboarding.OnboardingManager;
import de.maxhenkel.voicechat.natives.OpusManager;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.client.MicThread;
import de.maxhenkel.voicechat.voice.client.SoundManager;
import de.maxhenkel.voicechat.voice.client.speaker.Speaker;
import de.maxhenkel.voicechat.voice.client.speaker.SpeakerManager;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.CallNotifications;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

public final class VoiceFallback {
    private static final Gson JSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * One worker with a queue of 16; when the queue is full, DiscardPolicy silently drops the
     * task, so playback loses packets rather than blocking the socket thread. The outputs map and
     * sound are read and changed only by tasks run here.
     */
    private static final ThreadPoolExecutor AUDIO = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "Corvexa voice playback"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.DiscardPolicy());
    private static final Map<UUID, Output> outputs = new HashMap<>();
    private static SoundManager sound;
    private static volatile WebSocket socket;
    private static volatile boolean connecting;
    private static volatile boolean serverVoice;
    private static volatile boolean active;
    /**
     * last[0] holds the time of the sender's latest accepted packet in milliseconds, and last[1]
     * holds its highest sequence number. last[1] starts at -1 so that sequence 0 is accepted.
     */
    private record Output(OpusDecoder decoder, Speaker speaker, long[] last) {}
    private static volatile Map<UUID, Vec3> nearby = Map.of();
    private static final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Every outgoing send is chained onto this future, so each waits for the previous one. The JDK
     * WebSocket allows only one outstanding send of a kind at a time.
     */
    private static CompletableFuture<?> pending = CompletableFuture.completedFuture(null);
    private static String token = "";
    /**
     * An empty room means no proximity room; it is recomputed on each throttled tick.
     */
    private static volatile String room = "", call = "";
    private static volatile String peer = "";
    private static volatile String status = "Offline";
    /**
     * epoch grows only in close, and each connection captures it; retry is the earliest time the
     * next connect may start.
     */
    private static volatile long epoch, retry;
    private static long nextTick, sequence;
    private static volatile MicThread mic;
    private static long micRetry;
    private static OpusEncoder encoder;

    public static boolean ready() { return socket != null && (!room.isEmpty() || active); }
    private static boolean disabled() { return VoicechatClient.CLIENT_CONFIG.disabled.get() || OnboardingManager.isOnboarding(); }
    public static String status() { return status; }
    public static String peer() { return peer; }
    public static boolean incoming() { return status.equals("Incoming call"); }
    public static boolean inCall() { return active; }
    public static boolean hasCall() { return !call.isEmpty(); }
    /**
     * A call needs a live socket, the voice_calls feature and the profile's voiceCalls setting;
     * otherwise only the status text changes.
     */
    public static void call(UUID id) { if (socket == null) { status = "Sign in and wait for voice to connect"; return; } if (PixoClient.on("voice_calls") && PixoClient.config().profile().voiceCalls) control(Map.of("type", "call", "target", id.toString())); else status = "Enable friend calls first"; }
    public static void accept() { control(Map.of("type", "accept", "id", call)); }
    /**
     * active is cleared locally at once; call and peer are cleared only by a later "ended" message
     * or by lost/close.
     */
    public static void hangup() { active = false; control(Map.of("type", "hangup")); }

    /**
     * handle((v, error) -> null) discards an earlier failure so one failed send does not block the
     * rest. A failure calls lost(ws), which acts only if ws is still the current socket.
     */
    private static void control(Object value) { WebSocket ws = socket; if (ws != null) { String message = JSON.toJson(value); synchronized (VoiceFallback.class) { pending = pending.handle((v, error) -> null).thenCompose(v -> ws.sendText(message, true)).exceptionally(e -> { lost(ws); return null; }); } } }

    private static boolean nativeConnected() { ClientVoicechat client = ClientManager.getClient(); return client != null && client.getConnection() != null && client.getConnection().isConnected(); }

    public static void tick() {
        // These run before the throttle, so the fallback microphone stops on the first frame after
        // native voice connects.
        long now = System.currentTimeMillis(); serverVoice = nativeConnected(); if (serverVoice && mic != null) stopMicrophone();
        if (now < nextTick) return; nextTick = now + 250L;
        Minecraft mc = Minecraft.getInstance(); String auth = AccountService.relayToken();
        // A changed token tears down the connection; token is assigned after close because close
        // resets it to "".
        if (!auth.equals(token)) { close(); token = auth; }
        if (PixoClient.config() == null) return;
        if (auth.isEmpty()) { status = "Sign in to Corvexa to connect voice"; return; }
        if (!PixoClient.on("voice_calls") && hasCall()) hangup();
        // Voice is off only when proximity fallback is off and calls are unavailable or disabled.
        if (!PixoClient.config().profile().voiceFallback && (!PixoClient.on("voice_calls") || !PixoClient.config().profile().voiceCalls)) { if (socket != null || connecting) close(); status = "Voice disabled"; return; }
        Map<UUID, Vec3> positions = new HashMap<>(); room = "";
        if (mc.level != null && mc.player != null && PixoClient.config().profile().voiceFallback && !serverVoice) {
            // Without server data, room stays empty and no proximity voice is sent or accepted.
            ServerData data = mc.getCurrentServer();
            // proximity room id: hash of server address and dimension
            if (data != null) try { room = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((data.ip.toLowerCase(Locale.ROOT).strip() + "|" + mc.level.dimension().identifier()).getBytes(StandardCharsets.UTF_8))); } catch (Exception ignored) {}
            // The distance test uses squares (48 × 48 = 2304), and the map is capped at 128
            // players keyed to eye positions.
            if (!room.isEmpty()) for (AbstractClientPlayer p : mc.level.players()) if (p != mc.player && p.distanceToSqr(mc.player) <= 48D * 48D && positions.size() < 128) positions.put(p.getUUID(), p.getEyePosition());
        }
        // An immutable copy is published through the volatile field for the audio thread to read.
        nearby = Map.copyOf(positions);
        if (socket == null && !connecting && now >= retry) connect(auth);
        // Presence goes out every 250 ms, also with an empty room and no near ids, which tells the
        // relay the client left proximity.
        if (socket != null) control(Map.of("type", "presence", "room", room, "near", positions.keySet().stream().map(UUID::toString).toList()));
        boolean capture = socket != null && !serverVoice && (active || !room.isEmpty()) && !OnboardingManager.isOnboarding();
        // A microphone that closed on its own is not restarted for 10 seconds.
        if (mic != null && mic.isClosed()) { stopMicrophone(); micRetry = now + 10000L; }
        // A failed start also backs off 10 seconds; the error callback only changes the status
        // text.
        if (capture && mic == null && now >= micRetry) try { mic = new MicThread(null, null, error -> status = "Microphone unavailable"); mic.start(); } catch (Throwable error) { status = "Voice unavailable"; micRetry = now + 10000L; }
        if (!capture && mic != null) stopMicrophone();
        // release speakers that have been silent for five seconds
        AUDIO.execute(() -> { long at = System.currentTimeMillis(); outputs.entrySet().removeIf(e -> { if (at - e.getValue().last()[0] < 5000L) return false; e.getValue().speaker().close(); e.getValue().decoder().close(); return true; }); });
    }

    /**
     * Callbacks compare attempt with epoch, so anything from a connection opened before the latest
     * close aborts or does nothing. A failed build sets a 15-second retry.
     */
    private static void connect(String auth) {
        connecting = true; long attempt = epoch;
        HTTP.newWebSocketBuilder().header("Authorization", "Bearer " + auth).connectTimeout(Duration.ofSeconds(8)).buildAsync(URI.create(System.getProperty("velredex.voice.url", "wss://api.relay.example") + "/v1/voice"), new WebSocket.Listener() {
            final StringBuilder text = new StringBuilder(); final ByteArrayOutputStream binary = new ByteArrayOutputStream();
            // request(1) asks for one message at a time, and each handler requests the next before
            // returning.
            @Override public void onOpen(WebSocket ws) { if (attempt != epoch) { ws.abort(); return; } socket = ws; connecting = false; status = "Voice ready"; ws.request(1); }
            @Override public CompletionStage<?> onText(WebSocket ws, CharSequence part, boolean last) {
                if (attempt != epoch || socket != ws) { ws.abort(); return null; }
                // Text messages over 8192 characters, counted across fragments, abort the socket.
                if (text.length() + part.length() > 8_192) { ws.abort(); return null; }
                text.append(part); if (last) {
                    // Any message without a string type, or missing the field its type needs,
                    // aborts the socket. A "ringing" message shows the notification on the client
                    // thread after rechecking the epoch and the incoming state, or hangs up if
                    // calls were disabled meanwhile.
                    try { JsonObject d = JsonParser.parseString(text.toString()).getAsJsonObject(); String type = d.get("type").getAsString();
                        if (type.equals("error")) status = d.get("message").getAsString(); else if (type.equals("ended")) { active = false; call = ""; peer = ""; status = "Call ended"; }
                        else if (type.equals("calling") || type.equals("ringing") || type.equals("connected")) { call = d.get("id").getAsString(); peer = d.get("peer").getAsString(); active = type.equals("connected"); status = active ? "In call" : type.equals("ringing") ? "Incoming call" : "Calling..."; if (type.equals("ringing")) Minecraft.getInstance().execute(() -> { if (attempt == epoch && incoming()) if (PixoClient.on("voice_calls") && PixoClient.config().profile().voiceCalls) CallNotifications.received(); else hangup(); }); }
                    } catch (Exception e) { ws.abort(); } text.setLength(0);
                } ws.request(1); return null;
            }
            @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer part, boolean last) {
                if (attempt != epoch || socket != ws) { ws.abort(); return null; }
                // The 1300-byte cap matches the upper bound that play checks.
                if (binary.size() + part.remaining() > 1_300) { ws.abort(); return null; }
                // The packet is copied out before the buffer is reset, and the stale check is
                // repeated when the audio task runs.
                byte[] b = new byte[part.remaining()]; part.get(b); binary.writeBytes(b); if (last) { byte[] packet = binary.toByteArray(); binary.reset(); AUDIO.execute(() -> { if (attempt == epoch && socket == ws) play(packet); }); } ws.request(1); return null;
            }
            @Override public CompletionStage<?> onClose(WebSocket ws, int code, String why) { lost(ws); return null; }
            @Override public void onError(WebSocket ws, Throwable e) { lost(ws); }
        }).whenComplete((ws, error) -> { if (error != null && attempt == epoch) { connecting = false; retry = System.currentTimeMillis() + 15000L; status = "Voice service unavailable"; } });
    }

    /**
     * lost does not bump epoch; later callbacks from the dead socket are refused by the socket !=
     * ws test instead.
     */
    private static void lost(WebSocket ws) { if (socket == ws) { socket = null; active = false; call = ""; peer = ""; connecting = false; status = "Voice disconnected"; retry = System.currentTimeMillis() + 10000L; } }

    /**
     * Synchronized on the class, the same lock control and close use, so encoder and sequence see
     * one writer at a time. The result is true only while a private call is active, even when the
     * frame is dropped.
     */
    public static synchronized boolean capture(MicThread source, short[] pcm) {
        ClientVoicechat nativeClient = ClientManager.getClient(); if (source != mic && (nativeClient == null || source != nativeClient.getMicThread())) return false;
        // Outside a private call, frames are refused when native voice is connected or there is no
        // room.
        boolean privateCall = active; WebSocket ws = socket; if (ws == null || !privateCall && (nativeConnected() || room.isEmpty())) return false;
        // While one binary send is in flight, new frames are dropped rather than queued. Each sent
        // packet is a 1-byte flag, an 8-byte sequence and the Opus frame, so a 60-byte frame makes
        // a 69-byte message.
        if (disabled() || ClientManager.getPlayerStateManager().isMuted() || !sending.compareAndSet(false, true)) return privateCall;
        // packet: call flag, sequence number, opus frame
        try { if (encoder == null) encoder = OpusManager.createEncoder(ServerConfig.Codec.VOIP.getMode()); byte[] opus = encoder.encode(pcm); ByteBuffer b = ByteBuffer.allocate(9 + opus.length).put((byte) (privateCall ? 1 : 0)).putLong(sequence++).put(opus); b.flip(); pending = pending.handle((v, error) -> null).thenCompose(v -> ws.sendBinary(b, true)).whenComplete((v, error) -> { sending.set(false); if (error != null) lost(ws); }); }
        catch (Throwable e) { sending.set(false); status = "Voice encoder unavailable"; }
        return privateCall;
    }

    private static void play(byte[] b) {
        try {
            // packet: call flag, sender UUID, sequence number, opus frame
            if (socket == null || b.length < 26 || b.length > 1_300 || disabled()) return; ByteBuffer input = ByteBuffer.wrap(b); boolean privateCall = input.get() == 1; UUID id = new UUID(input.getLong(), input.getLong()); long seq = input.getLong();
            // Private packets are played only during a call and only from the current peer.
            // Proximity packets need no active call, no native connection and a sender present in
            // nearby.
            if (privateCall ? !active || !id.toString().equals(peer) : active || nativeConnected()) return; Vec3 position = nearby.get(id); if (!privateCall && position == null) return;
            // Packets whose sequence is not above the last one are dropped; after 6, a late 5 is
            // ignored. Volume is the global voice volume times the per-player volume, and a null
            // position makes call audio non-positional.
            if (sound == null || sound.isClosed()) sound = SoundManager.create(); Output output = outputs.get(id); if (output == null) { output = new Output(OpusManager.createDecoder(), SpeakerManager.createSpeaker(sound, id), new long[] { 0L, -1L }); outputs.put(id, output); } if (seq <= output.last()[1]) return; output.last()[0] = System.currentTimeMillis(); output.last()[1] = seq; byte[] opus = new byte[input.remaining()]; input.get(opus); short[] pcm = output.decoder().decode(opus); output.speaker().play(pcm, VoicechatClient.CLIENT_CONFIG.voiceChatVolume.get().floatValue() * (float) VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(id), privateCall ? null : position, null, 48F);
        } catch (Throwable ignored) { status = "Voice playback unavailable"; }
    }

    /**
     * The field is cleared before closing, so tick and capture stop treating the old thread as
     * current.
     */
    public static void stopMicrophone() { MicThread old = mic; mic = null; if (old != null) old.close(); }
    /**
     * epoch is raised first so in-flight callbacks turn stale. The audio queue is cleared so the
     * release task is not dropped by the full queue, and the encoder is closed under the lock
     * capture holds.
     */
    public static void close() { epoch++; WebSocket ws = socket; if (ws != null) ws.abort(); socket = null; connecting = false; active = false; call = ""; peer = ""; room = ""; token = ""; status = "Offline"; stopMicrophone(); synchronized (VoiceFallback.class) { if (encoder != null) { encoder.close(); encoder = null; } } nearby = Map.of(); AUDIO.getQueue().clear(); AUDIO.execute(() -> { for (Output output : outputs.values()) { output.speaker().close(); output.decoder().close(); } outputs.clear(); if (sound != null) { sound.close(); sound = null; } }); }
    private VoiceFallback() {}
}
