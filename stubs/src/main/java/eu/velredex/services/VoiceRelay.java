// Stand-in for the maker's voice relay (the server VoiceFallback connects to): a plain stand-in written from the mod's
// calls, not the maker's relay.
package eu.velredex.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * A player signed in to the account service opens a WebSocket at /v1/voice. Text: presence (room and the players
 * near), a call to a friend ("calling" to the caller, "ringing" to the friend), accept ("connected" to both), hangup
 * ("ended" to both). Binary audio (flag, sequence, opus) goes on with the sender's id after the flag: to the call's
 * peer when the flag is set, else to the players near the sender in its room.
 */
public final class VoiceRelay implements Service {
    private static final class Voice {
        final Accounts.Account account;
        String room = "";
        Set<String> near = Set.of();
        Call call;

        Voice(Accounts.Account account) { this.account = account; }
    }

    private static final class Call {
        final String id = UUID.randomUUID().toString();
        final WebSocket caller, target;
        boolean connected;

        Call(WebSocket caller, WebSocket target) { this.caller = caller; this.target = target; }
        WebSocket peer(WebSocket socket) { return socket == caller ? target : caller; }
    }

    private final Map<UUID, WebSocket> online = new HashMap<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private Accounts accounts;
    private WebSocketServer server;

    @Override
    public Map<String, String> start(Services services) throws Exception {
        accounts = services.get(Accounts.class);
        server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
                Accounts.Account account = accounts.account(request.getFieldValue("Authorization").replaceFirst("^Bearer ", ""));
                if (account == null || !request.getResourceDescriptor().equals("/v1/voice")) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Sign in again");
                socket.setAttachment(new Voice(account));
                return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
            }
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) { open(socket); }
            @Override public void onMessage(WebSocket socket, String text) { control(socket, JsonParser.parseString(text).getAsJsonObject()); }
            @Override public void onMessage(WebSocket socket, ByteBuffer frame) { audio(socket, frame); }
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { close(socket); }
            @Override public void onError(WebSocket socket, Exception error) { if (socket == null) started.completeExceptionally(error); }
            @Override public void onStart() { started.complete(null); }
        };
        server.start();
        started.get(10, TimeUnit.SECONDS);
        return Map.of("velredex.voice.url", "ws://127.0.0.1:" + server.getPort());
    }

    @Override
    public void stop() {
        try { server.stop(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private static Voice voice(WebSocket socket) { return socket.getAttachment(); }

    private static void tell(WebSocket socket, String type, Object... pairs) {
        JsonObject message = Accounts.json(pairs);
        message.addProperty("type", type);
        if (socket.isOpen()) socket.send(message.toString());
    }

    /** The latest connection of an account is the one reached; an older one is closed. */
    private synchronized void open(WebSocket socket) {
        WebSocket old = online.put(voice(socket).account.uuid, socket);
        if (old != null) old.close(CloseFrame.NORMAL, "Connected elsewhere");
        System.out.println("voice relay: " + voice(socket).account.name + " connected");
    }

    private synchronized void control(WebSocket socket, JsonObject message) {
        Voice me = voice(socket);
        switch (message.get("type").getAsString()) {
            case "presence" -> {
                me.room = message.get("room").getAsString();
                me.near = new HashSet<>();
                for (JsonElement id : message.getAsJsonArray("near")) me.near.add(id.getAsString());
            }
            case "call" -> {
                UUID id = UUID.fromString(message.get("target").getAsString());
                Accounts.Account friend = accounts.friend(me.account, id);
                WebSocket target = online.get(id);
                if (friend == null) tell(socket, "error", "message", "You can only call Velredex friends");
                else if (target == null) tell(socket, "error", "message", friend.name + " is not online for calls");
                else if (me.call != null) tell(socket, "error", "message", "Hang up first");
                else if (voice(target).call != null) tell(socket, "error", "message", friend.name + " is in another call");
                else {
                    Call call = new Call(socket, target);
                    me.call = voice(target).call = call;
                    tell(socket, "calling", "id", call.id, "peer", id);
                    tell(target, "ringing", "id", call.id, "peer", me.account.uuid);
                    System.out.println("voice relay: " + me.account.name + " calls " + friend.name);
                }
            }
            case "accept" -> {
                Call call = me.call;
                if (call == null || call.target != socket || call.connected || !call.id.equals(message.get("id").getAsString())) { tell(socket, "error", "message", "No call to accept"); return; }
                call.connected = true;
                tell(call.caller, "connected", "id", call.id, "peer", voice(call.target).account.uuid);
                tell(call.target, "connected", "id", call.id, "peer", voice(call.caller).account.uuid);
                System.out.println("voice relay: call " + call.id + " connected");
            }
            case "hangup" -> hangup(socket);
            default -> tell(socket, "error", "message", "Unknown message");
        }
    }

    private void hangup(WebSocket socket) {
        Call call = voice(socket).call;
        if (call == null) return;
        voice(call.caller).call = voice(call.target).call = null;
        tell(call.caller, "ended");
        tell(call.target, "ended");
        System.out.println("voice relay: call " + call.id + " ended");
    }

    /** Client: flag, sequence, opus. Out: flag, the sender's id, sequence, opus (26 to 1300 bytes). */
    private synchronized void audio(WebSocket socket, ByteBuffer frame) {
        Voice me = voice(socket);
        if (frame.remaining() < 10 || frame.remaining() > 1284) return;
        byte flag = frame.get();
        ByteBuffer out = ByteBuffer.allocate(16 + 1 + frame.remaining()).put(flag).putLong(me.account.uuid.getMostSignificantBits()).putLong(me.account.uuid.getLeastSignificantBits()).put(frame).flip();
        if (flag == 1) {
            if (me.call != null && me.call.connected && me.call.peer(socket).isOpen()) me.call.peer(socket).send(out);
        } else if (!me.room.isEmpty()) {
            for (WebSocket other : online.values())
                if (other != socket && other.isOpen() && voice(other).room.equals(me.room) && me.near.contains(voice(other).account.uuid.toString())) other.send(out.duplicate());
        }
    }

    private synchronized void close(WebSocket socket) {
        if (voice(socket) == null) return;
        hangup(socket);
        online.remove(voice(socket).account.uuid, socket);
        System.out.println("voice relay: " + voice(socket).account.name + " left");
    }
}
