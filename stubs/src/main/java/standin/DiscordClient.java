// Stand-in for the Discord desktop client's local RPC socket (a plain program, not Discord): it answers the
// handshake and prints each activity a game sets, which is all Velredex's Rich Presence uses.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Listens on {@code discord-ipc-N} (the first free N) in the folder given, else in {@code $XDG_RUNTIME_DIR}, else
 * {@code /tmp}: where a client looks first. Frames are a little-endian opcode and length, then UTF-8 JSON.
 * Usage: {@code java -cp <stubs jar>:<lib>/* standin.DiscordClient [folder]}.
 */
public final class DiscordClient {
    public static void main(String[] args) throws IOException {
        String runtime = System.getenv("XDG_RUNTIME_DIR");
        Path folder = Path.of(args.length > 0 ? args[0] : runtime != null && !runtime.isBlank() ? runtime : "/tmp");
        Files.createDirectories(folder);
        ServerSocketChannel server = null;
        for (int i = 0; i < 10 && server == null; i++) {
            Path path = folder.resolve("discord-ipc-" + i);
            if (Files.exists(path)) {
                try (SocketChannel probe = SocketChannel.open(StandardProtocolFamily.UNIX)) { probe.connect(UnixDomainSocketAddress.of(path)); continue; }
                catch (IOException stale) { Files.deleteIfExists(path); }
            }
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
            path.toFile().deleteOnExit();
            System.out.println("listening " + path);
        }
        if (server == null) throw new IOException("discord-ipc-0 to 9 are all in use in " + folder);
        while (true) {
            SocketChannel client = server.accept();
            Thread.ofPlatform().daemon().start(() -> serve(client));
        }
    }

    private static void serve(SocketChannel client) {
        String application = "";
        try (client) {
            JsonObject hello = read(client, 0);
            application = hello.has("client_id") ? hello.get("client_id").getAsString() : "";
            // Any id of one to twenty digits is accepted, while Discord also refuses ids that
            // belong to no application it knows.
            if (!hello.has("v") || hello.get("v").getAsInt() != 1 || !application.matches("[0-9]{1,20}")) {
                write(client, 2, "{\"code\":4000,\"message\":\"Invalid client ID\"}");
                System.out.println("refused handshake " + hello);
                return;
            }
            // READY carries only a version and a user with an id and name, where Discord's also
            // holds its configuration and more of the user.
            JsonObject user = new JsonObject(); user.addProperty("id", "0"); user.addProperty("username", "standin");
            JsonObject data = new JsonObject(); data.addProperty("v", 1); data.add("user", user);
            JsonObject ready = new JsonObject(); ready.addProperty("cmd", "DISPATCH"); ready.add("data", data); ready.addProperty("evt", "READY");
            write(client, 1, ready.toString());
            System.out.println("connected application " + application);
            while (true) {
                JsonObject command = read(client, 1);
                JsonObject reply = new JsonObject();
                reply.add("cmd", command.get("cmd"));
                reply.add("nonce", command.get("nonce"));
                // Only SET_ACTIVITY is carried out and every other command gets an error, whereas
                // Discord also serves commands such as SUBSCRIBE and AUTHORIZE.
                if ("SET_ACTIVITY".equals(command.get("cmd").getAsString())) {
                    JsonElement activity = command.getAsJsonObject("args").get("activity");
                    System.out.println(activity == null || activity.isJsonNull() ? "activity cleared" : "activity " + activity);
                    reply.add("data", activity);
                } else {
                    JsonObject error = new JsonObject(); error.addProperty("code", 4000); error.addProperty("message", "Unknown command");
                    reply.add("data", error); reply.addProperty("evt", "ERROR");
                }
                write(client, 1, reply.toString());
            }
        } catch (IOException | RuntimeException closed) {
            System.out.println("disconnected application " + application);
        }
    }

    /** The next frame of the opcode wanted: pings are answered, a close frame ends the connection. */
    private static JsonObject read(SocketChannel client, int wanted) throws IOException {
        while (true) {
            ByteBuffer header = fill(client, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN));
            int opcode = header.getInt(), length = header.getInt();
            if (length < 0 || length > 65_536) throw new IOException("frame size");
            String body = new String(fill(client, ByteBuffer.allocate(length)).array(), StandardCharsets.UTF_8);
            if (opcode == 2) throw new EOFException("closed");
            if (opcode == 3) write(client, 4, body);
            else if (opcode == wanted) return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private static void write(SocketChannel client, int opcode, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) client.write(frame);
    }

    private static ByteBuffer fill(SocketChannel client, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) if (client.read(buffer) < 0) throw new EOFException("closed");
        return buffer.flip();
    }

    private DiscordClient() {}
}
