/*
 * Exposes a local game server port to the internet through a WebSocket relay. start opens an
 * authenticated WebSocket. The relay's first text message carries the public join address, which
 * is checked and then passed to ready. After that, binary frames multiplex TCP connections by id.
 * An open frame connects a loopback socket to port, and a virtual thread pumps its bytes back.
 * Data frames are written to that socket, close frames drop it, and end-of-stream frames
 * half-close it. Outgoing frames are chained so only one send runs at a time, and total pending
 * bytes are capped. Errors go through fail, which closes everything once and reports a message.
 */
package eu.velredex.client.hosting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class VelredexRelay implements AutoCloseable, WebSocket.Listener {
    /**
     * The system property can replace the base URL. The path is always appended.
     */
    static final URI ENDPOINT = URI.create(System.getProperty("velredex.relay.url", "wss://api.relay-service.example") + "/v1/world-relay");
    /**
     * Largest payload read from a local socket per data frame. Incoming frames may be at most this
     * plus the 5-byte header.
     */
    private static final int CHUNK = 32_768;
    private static final class Peer {
        final Socket socket = new Socket();
        /**
         * localEof is set when the local server closes its side, and remoteEof when the relay
         * sends end of stream. Whichever side arrives second removes the peer.
         */
        volatile boolean localEof, remoteEof;

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    private final int port;
    private final URI endpoint;
    private final String token;
    private final Consumer<String> ready;
    private final Consumer<String> failed;
    private final ConcurrentHashMap<Integer, Peer> peers = new ConcurrentHashMap<>();
    private final ExecutorService io = Executors.newVirtualThreadPerTaskExecutor();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Bytes of frames handed to send whose transmission has not completed. It is incremented in
     * send and released when each send settles.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private volatile WebSocket socket;
    /**
     * Tail of the outgoing chain. It is only replaced inside the synchronized send.
     */
    private CompletableFuture<Void> sending = CompletableFuture.completedFuture(null);
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private final StringBuilder text = new StringBuilder();
    /**
     * Set after the first valid address. Binary frames that arrive earlier are rejected in
     * receive.
     */
    private volatile boolean announced;

    public VelredexRelay(int port, String token, Consumer<String> ready, Consumer<String> failed) {
        this(port, token, ready, failed, ENDPOINT);
    }

    VelredexRelay(int port, String token, Consumer<String> ready, Consumer<String> failed, URI endpoint) {
        this.port = port;
        this.token = token;
        this.ready = ready;
        this.failed = failed;
        this.endpoint = endpoint;
    }

    public void start() {
        http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(15)).subprotocols("velredex-world-v1").header("Authorization", "Bearer " + token).buildAsync(endpoint, this)
                .orTimeout(20, TimeUnit.SECONDS).whenComplete((created, error) -> {
                    if (error != null) fail("Internet sharing could not connect. Check your account and try again.");
                    else if (closed.get()) created.abort();
                });
        // Watchdog that fails the relay if no address has been announced 20 seconds after start.
        CompletableFuture.delayedExecutor(20, TimeUnit.SECONDS).execute(() -> {
            if (!announced && !closed.get()) fail("The world relay did not provide a join address. Please try again.");
        });
    }

    @Override
    public void onOpen(WebSocket created) {
        socket = created;
        // Requests one message at a time. Every handler asks for the next message only after
        // handling the current one, which keeps incoming frames in order.
        if (closed.get()) created.abort();
        else created.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket current, CharSequence data, boolean last) {
        // A text message, including all of its fragments, may hold at most 1024 characters.
        if (text.length() + data.length() > 1024) {
            fail("Invalid world address response.");
            return null;
        }
        text.append(data);
        if (last) {
            try {
                JsonObject info = JsonParser.parseString(text.toString()).getAsJsonObject();
                String address = info.get("address").getAsString();
                // Rejects a second announcement, any protocol other than 1, and any address not
                // accepted by WorldAddress.internet.
                if (announced || info.get("protocol").getAsInt() != 1 || !WorldAddress.internet(address)) throw new IOException();
                announced = true;
                ready.accept(address);
            } catch (Exception error) {
                fail("Invalid world address response.");
            }
            text.setLength(0);
        }
        current.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket current, ByteBuffer data, boolean last) {
        if (fragments.size() + data.remaining() > CHUNK + 5) {
            fail("Invalid world relay frame.");
            return null;
        }
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        fragments.writeBytes(bytes);
        if (!last) {
            current.request(1);
            return null;
        }
        byte[] frame = fragments.toByteArray();
        fragments.reset();
        // Each complete frame is handled on the io executor with a 10-second limit. The next
        // message is requested only after it finishes, so frames are processed one by one.
        CompletableFuture<Void> task = CompletableFuture.runAsync(() -> receive(frame), io).orTimeout(10, TimeUnit.SECONDS);
        task.whenComplete((ignored, error) -> {
            if (error != null) fail("World connection timed out.");
            else if (!closed.get()) current.request(1);
        });
        return task;
    }

    private void receive(byte[] frame) {
        if (closed.get()) return;
        if (!announced || frame.length < 5) {
            fail("Invalid world relay frame.");
            return;
        }
        // Frame layout: 1 byte type (1 open, 2 data, 3 close, 4 end of stream), 4 byte connection id, payload
        ByteBuffer input = ByteBuffer.wrap(frame);
        int type = input.get() & 255;
        int id = input.getInt();
        // The id must be positive and the type must be 1 to 4. Only data frames may carry a
        // payload, so a close for id 7 is exactly the five bytes 3, 0, 0, 0, 7.
        if (id <= 0 || type < 1 || type > 4 || (type != 2 && input.hasRemaining())) {
            fail("Invalid world relay frame.");
            return;
        }
        Peer peer = peers.get(id);
        try {
            if (type == 1) {
                // A duplicate open, or a 33rd connection, falls into the catch, which drops the id
                // and sends a close frame back.
                if (peer != null || peers.size() >= 32) throw new IOException("Too many connections");
                Peer fresh = new Peer();
                // Registered before connecting so that a close during the connect still closes
                // this socket. The check below then handles that case.
                peers.put(id, fresh);
                fresh.socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 4000);
                fresh.socket.setTcpNoDelay(true);
                if (closed.get()) {
                    forget(id);
                    return;
                }
                io.execute(() -> read(id, fresh));
            } else if (peer != null) {
                if (type == 2) {
                    if (peer.remoteEof) throw new IOException("Data after EOF");
                    peer.socket.getOutputStream().write(frame, 5, frame.length - 5);
                } else if (type == 3) {
                    forget(id);
                } else {
                    peer.remoteEof = true;
                    // Half-close: the local server sees end of input but can still send its reply.
                    peer.socket.shutdownOutput();
                    if (peer.localEof) forget(id);
                }
            }
        } catch (IOException ignored) {
            forget(id);
            send(3, id, new byte[0], 0);
        }
    }

    private void read(int id, Peer peer) {
        try {
            byte[] buffer = new byte[CHUNK];
            int count;
            while (!closed.get() && (count = peer.socket.getInputStream().read(buffer)) != -1) send(2, id, buffer, count).get(10, TimeUnit.SECONDS);
            peer.localEof = true;
            send(4, id, new byte[0], 0).get(10, TimeUnit.SECONDS);
            if (peer.remoteEof) forget(id);
        } catch (Exception ignored) {
            forget(id);
            if (!closed.get()) send(3, id, new byte[0], 0);
        }
    }

    /**
     * Synchronized so that appending to the chain and updating the queued count happen in call
     * order.
     */
    private synchronized CompletableFuture<Void> send(int type, int id, byte[] data, int length) {
        if (closed.get()) return CompletableFuture.failedFuture(new IOException("Closed"));
        int size = length + 5;
        // The cap is 2,097,152 bytes. A full data frame counts 32,773 bytes, so about 64 full
        // frames can be pending.
        if (queued.addAndGet(size) > 2 * 1024 * 1024) {
            queued.addAndGet(-size);
            fail("World connection is too slow. Please try again.");
            return CompletableFuture.failedFuture(new IOException("Backpressure"));
        }
        ByteBuffer frame = ByteBuffer.allocate(size).put((byte) type).putInt(id).put(data, 0, length).flip();
        // Each sendBinary starts only after the previous one completes, because a WebSocket allows
        // only one binary send at a time.
        sending = sending.thenCompose(ignored -> socket.sendBinary(frame, true)).thenAccept(ignored -> {}).orTimeout(10, TimeUnit.SECONDS);
        sending.whenComplete((ignored, error) -> {
            queued.addAndGet(-size);
            if (error != null) fail("World connection interrupted.");
        });
        return sending;
    }

    private void forget(int id) {
        Peer peer = peers.remove(id);
        if (peer != null) peer.close();
    }

    @Override
    public CompletionStage<?> onClose(WebSocket current, int code, String reason) {
        fail("Internet sharing stopped. You can reconnect or keep playing locally.");
        return null;
    }

    @Override
    public void onError(WebSocket current, Throwable error) {
        fail("Internet sharing lost its connection. Please try again.");
    }

    /**
     * Closes before calling the callback, so each instance reports at most one reason.
     */
    private void fail(String reason) {
        if (!closed.get()) {
            close();
            failed.accept(reason);
        }
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller run the teardown. Peer sockets are closed before
        // the executor shuts down, which ends blocked read loops.
        if (!closed.compareAndSet(false, true)) return;
        WebSocket current = socket;
        if (current != null) current.abort();
        peers.values().forEach(Peer::close);
        peers.clear();
        io.shutdownNow();
        http.shutdownNow();
    }
}
