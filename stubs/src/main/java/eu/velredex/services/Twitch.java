// Replaces Twitch chat (IRC over WebSocket at irc-ws.chat.twitch.tv) and Twitch's emote image host (static-cdn.jtvnw.net)
// for the mod's TwitchChat and TwitchImages: a small working chat server on this machine, not Twitch's.
package eu.velredex.services;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * IRC over WebSocket as TwitchChat speaks it: CAP REQ, PASS, NICK, JOIN (answered with 353 and 366), PART, PING. A
 * PRIVMSG that a connection sends to a channel goes to every other connection that joined it, with the tags (to those
 * that asked for them) display-name, color (the sender's default colour), badges (broadcaster in its own channel),
 * emotes (where the words name an emote it holds) and id. The emotes are the PNG files {@code <name>.png} of its data
 * folder ({@code twitch}), served at {@code /emoticons/v2/<name>/static/dark/1.0}.
 */
public final class Twitch implements Service {
    /** The name colours Twitch gives users that chose none. */
    private static final String[] COLORS = {"#FF0000", "#0000FF", "#008000", "#B22222", "#FF7F50", "#9ACD32", "#FF4500",
            "#2E8B57", "#DAA520", "#D2691E", "#5F9EA0", "#1E90FF", "#FF69B4", "#8A2BE2", "#00FF7F"};
    private final Map<String, Path> emotes = new TreeMap<>();
    private Server server;

    /** A connection: its nick, the capabilities it asked for and the channels it joined. */
    private static final class Client {
        String nick = "";
        final Set<String> caps = new HashSet<>(), channels = new HashSet<>();
    }

    @Override
    public Map<String, String> start(Services services) throws Exception {
        try (var files = Files.list(Service.data("twitch", Twitch::defaults))) {
            files.forEach(file -> {
                String name = file.getFileName().toString().replaceFirst("\\.png$", "");
                if (file.toString().endsWith(".png") && name.matches("[A-Za-z0-9_]{1,100}")) emotes.put(name, file);
            });
        }
        services.http().createContext("/emoticons/v2/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/"); // "", emoticons, v2, id, format, theme, scale
            Path file = path.length == 7 ? emotes.get(path[3]) : null;
            Service.send(exchange, "image/png", file == null ? null : Files.readAllBytes(file));
        });
        server = new Server();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.getPort() == 0) throw new IllegalStateException("The Twitch chat server did not start");
        return Map.of("velredex.twitch.url", "ws://127.0.0.1:" + server.getPort(), "velredex.twitch.images.url", services.origin());
    }

    @Override
    public void stop() {
        try { server.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Two small emotes, faces of two colours: VelSmile and VelBlush. */
    private static void defaults(Path folder) throws Exception {
        for (Object[] emote : new Object[][] {{"VelSmile", 0xFFFFD23F}, {"VelBlush", 0xFFFF7FA8}}) {
            BufferedImage image = new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 28; y++) for (int x = 0; x < 28; x++) {
                double dx = x - 13.5, dy = y - 13.5, r = Math.hypot(dx, dy);
                boolean eye = Math.hypot(Math.abs(dx) - 4, dy + 3) < 2, mouth = r > 6 && r < 8 && dy > 2;
                image.setRGB(x, y, r > 12 ? 0 : eye || mouth ? 0xFF000000 : (int) emote[1]);
            }
            ImageIO.write(image, "png", folder.resolve(emote[0] + ".png").toFile());
        }
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Server() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket connection, ClientHandshake handshake) { connection.setAttachment(new Client()); }
        @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket connection, Exception error) { System.out.println("Twitch chat: " + error); }

        @Override
        public void onMessage(WebSocket connection, String message) {
            for (String line : message.split("\r?\n")) if (!line.isBlank()) line(connection, connection.getAttachment(), line);
        }

        /** One IRC line: tags and a prefix a client sends are ignored; the command answers as Twitch's does. */
        private synchronized void line(WebSocket connection, Client client, String line) {
            if (line.startsWith("@")) line = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith(":")) line = line.substring(line.indexOf(' ') + 1);
            int colon = line.indexOf(" :");
            String trailing = colon < 0 ? null : line.substring(colon + 2);
            String[] words = (colon < 0 ? line : line.substring(0, colon)).trim().split(" +");
            String command = words[0].toUpperCase(Locale.ROOT), target = words.length > 1 ? words[1] : trailing == null ? "" : trailing;
            String nick = client.nick.toLowerCase(Locale.ROOT), host = ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv ";
            if (nick.isEmpty() && List.of("JOIN", "PART", "PRIVMSG").contains(command)) {
                connection.send(":tmi.twitch.tv 451 * :You have not registered\r\n");
                return;
            }
            switch (command) {
                case "CAP" -> {
                    if (!target.equalsIgnoreCase("REQ") || trailing == null) return;
                    client.caps.addAll(List.of(trailing.split(" ")));
                    connection.send(":tmi.twitch.tv CAP * ACK :" + trailing + "\r\n");
                }
                case "PASS", "PONG" -> {}
                case "NICK" -> {
                    client.nick = target;
                    connection.send(":tmi.twitch.tv 001 " + target.toLowerCase(Locale.ROOT) + " :Welcome, GLHF!\r\n");
                }
                case "JOIN" -> {
                    for (String channel : target.toLowerCase(Locale.ROOT).split(",")) {
                        client.channels.add(channel);
                        connection.send(host + "JOIN " + channel + "\r\n:" + nick + ".tmi.twitch.tv 353 " + nick + " = " + channel + " :" + nick
                                + "\r\n:" + nick + ".tmi.twitch.tv 366 " + nick + " " + channel + " :End of /NAMES list\r\n");
                    }
                }
                case "PART" -> {
                    for (String channel : target.toLowerCase(Locale.ROOT).split(","))
                        if (client.channels.remove(channel)) connection.send(host + "PART " + channel + "\r\n");
                }
                case "PING" -> connection.send(":tmi.twitch.tv PONG tmi.twitch.tv :" + (trailing == null ? target : trailing) + "\r\n");
                case "PRIVMSG" -> {
                    String channel = target.toLowerCase(Locale.ROOT);
                    if (trailing == null || trailing.isEmpty()) return;
                    String text = trailing.startsWith("\u0001ACTION ") ? trailing.substring(8).replace("\u0001", "") : trailing;
                    String tags = "@badges=" + (channel.equals("#" + nick) ? "broadcaster/1" : "") + ";color=" + COLORS[Math.floorMod(nick.hashCode(), COLORS.length)]
                            + ";display-name=" + client.nick.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s")
                            + ";emotes=" + emotes(text) + ";id=" + UUID.randomUUID() + " ";
                    for (WebSocket other : getConnections()) {
                        Client reader = other.getAttachment();
                        if (other != connection && reader != null && reader.channels.contains(channel))
                            other.send((reader.caps.contains("twitch.tv/tags") ? tags : "") + host + "PRIVMSG " + channel + " :" + trailing + "\r\n");
                    }
                }
                default -> connection.send(":tmi.twitch.tv 421 " + (nick.isEmpty() ? "*" : nick) + " " + command + " :Unknown command\r\n");
            }
        }
    }

    /** The emotes tag of a text: each emote's name with the code point ranges of the words that name it. */
    private String emotes(String text) {
        Map<String, List<String>> found = new LinkedHashMap<>();
        int index = 0;
        for (String word : text.split(" ", -1)) {
            int length = word.codePointCount(0, word.length());
            if (emotes.containsKey(word)) found.computeIfAbsent(word, name -> new ArrayList<>()).add(index + "-" + (index + length - 1));
            index += length + 1;
        }
        return found.entrySet().stream().map(e -> e.getKey() + ":" + String.join(",", e.getValue())).collect(Collectors.joining("/"));
    }
}
