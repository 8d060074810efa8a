// Stand-in for the maker's world relay (the server VelredexRelay connects to) and the account API's hosting endpoints
// (world sessions, invites, join): a plain stand-in written from the mod's calls, not the maker's relay.
package eu.velredex.services;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * A host signed in to the account service opens a WebSocket (subprotocol velredex-world-v1) at /v1/world-relay. The
 * relay listens for guests on a port of this machine in 31000-31063 (the range WorldAddress.internet accepts), sends
 * the host {"protocol":1,"address":"127.0.0.1:port"}, and carries each guest's TCP connection as binary frames: type
 * (1 open, 2 data, 3 close, 4 end of stream), connection id (int32), data. A session lapses 90 s after its last heartbeat.
 */
public final class WorldRelay implements Service {
    private static final int CHUNK = 32_768;
    private record Hosted(UUID owner, String address, String world, long until) {}
    private record Invite(UUID recipient, String session) {}

    /** One host's relay: the guests' port and their connections by id. */
    private static final class Tunnel {
        final Accounts.Account host;
        final Map<Integer, Socket> guests = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();
        volatile ServerSocket listener;

        Tunnel(Accounts.Account host) { this.host = host; }
    }

    private final Map<String, Hosted> sessions = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private Accounts accounts;
    private WebSocketServer server;

    @Override
    public Map<String, String> start(Services services) throws Exception {
        accounts = services.get(Accounts.class);
        accounts.route("/v1/hosting/session", (me, body, path) -> advertise(me, body));
        accounts.route("/v1/hosting/invite", (me, body, path) -> invite(me, body));
        accounts.route("/v1/hosting/join", (me, body, path) -> join(me, body.get("id").getAsString()));
        accounts.route("/v1/hosting/close", (me, body, path) -> { owned(me, body.get("session").getAsString()); sessions.remove(body.get("session").getAsString()); return new JsonObject(); });
        server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), List.of(new Draft_6455(List.of(), List.of(new Protocol("velredex-world-v1"))))) {
            @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
                Accounts.Account host = accounts.account(request.getFieldValue("Authorization").replaceFirst("^Bearer ", ""));
                if (host == null || !request.getResourceDescriptor().equals("/v1/world-relay")) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Sign in again");
                socket.setAttachment(new Tunnel(host));
                return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
            }
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) { open(socket); }
            @Override public void onMessage(WebSocket socket, ByteBuffer frame) { receive(socket.getAttachment(), frame); }
            @Override public void onMessage(WebSocket socket, String text) { socket.close(CloseFrame.REFUSE, "Binary frames only"); }
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { close(socket.getAttachment()); }
            @Override public void onError(WebSocket socket, Exception error) { if (socket == null) started.completeExceptionally(error); }
            @Override public void onStart() { started.complete(null); }
        };
        server.start();
        started.get(10, TimeUnit.SECONDS);
        return Map.of("velredex.relay.url", "ws://127.0.0.1:" + server.getPort());
    }

    @Override
    public void stop() {
        try { server.stop(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** Opens the host's guest port, tells the host its address and accepts guests on it. */
    private void open(WebSocket socket) {
        Tunnel tunnel = socket.getAttachment();
        for (int port = 31000; tunnel.listener == null && port <= 31063; port++)
            try { tunnel.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); } catch (IOException taken) { }
        if (tunnel.listener == null) { socket.close(CloseFrame.TRY_AGAIN_LATER, "No relay port free"); return; }
        String address = "127.0.0.1:" + tunnel.listener.getLocalPort();
        System.out.println("world relay: " + tunnel.host.name + "'s world at " + address);
        socket.send(Accounts.json("protocol", 1, "address", address).toString());
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    Socket guest = tunnel.listener.accept();
                    int id = tunnel.ids.incrementAndGet();
                    tunnel.guests.put(id, guest);
                    System.out.println("world relay: guest " + id + " from " + guest.getRemoteSocketAddress() + " to " + tunnel.host.name + "'s world");
                    send(socket, 1, id, new byte[0], 0);
                    Thread.ofVirtual().start(() -> carry(socket, tunnel, id, guest));
                }
            } catch (IOException closed) { }
        });
    }

    /** The guest's bytes to the host, then the end of its stream. */
    private void carry(WebSocket socket, Tunnel tunnel, int id, Socket guest) {
        byte[] buffer = new byte[CHUNK];
        try {
            for (int count; (count = guest.getInputStream().read(buffer)) != -1; ) send(socket, 2, id, buffer, count);
            send(socket, 4, id, buffer, 0);
            synchronized (guest) { guest.shutdownInput(); if (guest.isOutputShutdown()) forget(tunnel, id); }
        } catch (IOException error) {
            if (tunnel.guests.containsKey(id)) { forget(tunnel, id); send(socket, 3, id, buffer, 0); }
        }
    }

    /** A frame from the host: data, close or end of stream for one guest. */
    private void receive(Tunnel tunnel, ByteBuffer frame) {
        if (frame.remaining() < 5) return;
        int type = frame.get(), id = frame.getInt();
        Socket guest = tunnel.guests.get(id);
        if (guest == null) return;
        try {
            if (type == 2) { byte[] data = new byte[frame.remaining()]; frame.get(data); guest.getOutputStream().write(data); }
            else if (type == 3) forget(tunnel, id);
            else if (type == 4) synchronized (guest) { guest.shutdownOutput(); if (guest.isInputShutdown()) forget(tunnel, id); }
        } catch (IOException error) {
            forget(tunnel, id);
        }
    }

    private static void send(WebSocket socket, int type, int id, byte[] data, int length) {
        if (socket.isOpen()) socket.send(ByteBuffer.allocate(5 + length).put((byte) type).putInt(id).put(data, 0, length).flip());
    }

    private static void forget(Tunnel tunnel, int id) {
        Socket guest = tunnel.guests.remove(id);
        if (guest == null) return;
        try { guest.close(); } catch (IOException ignored) { }
        System.out.println("world relay: guest " + id + " closed");
    }

    /** The host left: its port and its guests close. */
    private void close(Tunnel tunnel) {
        if (tunnel == null || tunnel.listener == null) return;
        try { tunnel.listener.close(); } catch (IOException ignored) { }
        tunnel.guests.keySet().forEach(id -> forget(tunnel, id));
        System.out.println("world relay: " + tunnel.host.name + "'s world closed");
    }

    /** Lists or renews (the 30 s heartbeat) a world of this host under the address its guests join. */
    private JsonObject advertise(Accounts.Account me, JsonObject body) {
        String session = body.get("session").getAsString();
        if (sessions.containsKey(session)) owned(me, session);
        sessions.put(session, new Hosted(me.uuid, body.get("address").getAsString(), body.get("world").getAsString(), System.currentTimeMillis() + 90_000L));
        return new JsonObject();
    }

    private Hosted owned(Accounts.Account me, String session) {
        Hosted hosted = sessions.get(session);
        if (hosted == null || !hosted.owner().equals(me.uuid)) throw new Services.Failure(404, "This world is not shared");
        return hosted;
    }

    /** An invite to an accepted friend: a world_invite notice in their inbox. */
    private JsonObject invite(Accounts.Account me, JsonObject body) {
        Hosted hosted = owned(me, body.get("session").getAsString());
        Accounts.Account friend = accounts.friend(me, UUID.fromString(body.get("recipient").getAsString()));
        if (friend == null) throw new Services.Failure(403, "Only friends can be invited");
        String id = UUID.randomUUID().toString();
        invites.put(id, new Invite(friend.uuid, body.get("session").getAsString()));
        friend.inbox.add(Accounts.json("id", id, "type", "world_invite", "title", "World invitation", "body", me.name + " invited you to play in " + hosted.world() + ".",
                "created", System.currentTimeMillis() / 1000L, "read", false, "sender", me.uuid, "senderName", me.name, "state", "delivered"));
        return new JsonObject();
    }

    /** The invite's world and address while its session lasts. */
    private JsonObject join(Accounts.Account me, String id) {
        Invite invite = invites.get(id);
        if (invite == null || !invite.recipient().equals(me.uuid)) throw new Services.Failure(404, "Unknown invitation");
        Hosted hosted = sessions.get(invite.session());
        if (hosted == null || hosted.until() < System.currentTimeMillis()) throw new Services.Failure(410, "This world is no longer shared");
        return Accounts.json("address", hosted.address(), "world", hosted.world());
    }
}
