// Stand-in for the maker's menu music host (MusicLibrary: /v1/music/catalog and the track files): a plain stand-in
// that serves the .ogg files of a folder on this machine, not the maker's music.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The catalogue is built from the Ogg Vorbis files of its data folder ({@code music}), each read for real: its id from
 * the file name, its title from the TITLE comment (else the file name), its sha256 and size, and its duration from its
 * last granule position over its sample rate. A file the game would refuse (no Vorbis headers, a duration outside 1 to
 * 900 seconds, over 16 MiB, an id the game keeps for itself) is left out. Defaults: two short silent tracks.
 */
public final class Music implements Service {
    private final Map<String, Path> files = new LinkedHashMap<>();
    private final JsonArray tracks = new JsonArray();

    @Override
    public Map<String, String> start(Services services) throws Exception {
        Set<String> ids = new HashSet<>(Set.of("volume", "offline", "auto_update"));
        try (var list = Files.list(Service.data("music", Music::defaults))) {
            for (Path file : list.filter(file -> file.toString().endsWith(".ogg")).sorted().toList()) {
                String name = file.getFileName().toString().replaceFirst("\\.ogg$", "");
                String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_").substring(0, Math.min(48, name.length()));
                try {
                    byte[] data = Files.readAllBytes(file);
                    String[] header = read(data); // title, duration
                    double duration = Double.parseDouble(header[1]);
                    if (id.isEmpty() || data.length > 16 * 1_048_576 || duration < 1 || duration > 900 || !ids.add(id) || tracks.size() >= 48) throw new IOException("not a track the game takes");
                    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
                    String title = (header[0].isBlank() ? name.replace('_', ' ') : header[0]).replaceAll("\\p{Cntrl}", "");
                    files.put(sha256, file);
                    tracks.add(Accounts.json("id", id, "title", title.substring(0, Math.min(80, title.length())), "sha256", sha256, "bytes", data.length,
                            "duration", duration, "url", "/v1/music/files/" + sha256 + ".ogg"));
                } catch (Exception error) {
                    System.out.println("Music: " + file + " left out: " + error.getMessage());
                }
            }
        }
        services.http().createContext("/v1/music/catalog", exchange -> Services.answer(exchange, () -> {
            JsonObject catalog = new JsonObject();
            catalog.addProperty("schema", 1);
            catalog.add("tracks", tracks);
            return catalog;
        }));
        services.http().createContext("/v1/music/files/", exchange -> {
            Path file = files.get(exchange.getRequestURI().getPath().replaceFirst("^/v1/music/files/([a-f0-9]{64})\\.ogg$", "$1"));
            Service.send(exchange, "audio/ogg", file == null ? null : Files.readAllBytes(file));
        });
        return Map.of("velredex.music.url", services.origin());
    }

    /**
     * The TITLE comment and the duration in seconds of an Ogg Vorbis file: its pages are read in turn; the first two
     * packets of the first stream are the identification header (the sample rate) and the comment header, and the
     * last granule position of that stream is its length in samples.
     */
    static String[] read(byte[] data) throws IOException {
        ByteBuffer page = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long samples = 0;
        int serial = 0;
        for (int at = 0; at < data.length; ) {
            if (at + 27 > data.length || page.getInt(at) != 0x5367674F) throw new IOException("not an Ogg page at byte " + at); // "OggS"
            int segments = data[at + 26] & 255, offset = at + 27 + segments;
            if (at == 0) serial = page.getInt(at + 14);
            boolean ours = page.getInt(at + 14) == serial;
            if (ours && page.getLong(at + 6) != -1) samples = page.getLong(at + 6);
            for (int i = 0; i < segments; i++) {
                int lacing = data[at + 27 + i] & 255;
                if (offset + lacing > data.length) throw new IOException("truncated Ogg page");
                if (ours && packets.size() < 2) {
                    packet.write(data, offset, lacing);
                    if (lacing < 255) { packets.add(packet.toByteArray()); packet.reset(); }
                }
                offset += lacing;
            }
            at = offset;
        }
        if (packets.size() < 2 || !header(packets.get(0), 1) || !header(packets.get(1), 3)) throw new IOException("no Vorbis headers");
        ByteBuffer identification = ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN), comments = ByteBuffer.wrap(packets.get(1)).order(ByteOrder.LITTLE_ENDIAN);
        int rate = identification.getInt(12);
        if (rate <= 0) throw new IOException("no sample rate");
        String title = "";
        comments.position(7);
        comments.position(comments.position() + 4 + comments.getInt(comments.position())); // the vendor string
        for (int count = comments.getInt(), i = 0; i < count; i++) {
            byte[] comment = new byte[comments.getInt()];
            comments.get(comment);
            String text = new String(comment, StandardCharsets.UTF_8);
            if (text.regionMatches(true, 0, "TITLE=", 0, 6)) title = text.substring(6);
        }
        return new String[] {title, String.valueOf((double) samples / rate)};
    }

    private static boolean header(byte[] packet, int type) {
        return packet.length > 16 && packet[0] == type && new String(packet, 1, 6, StandardCharsets.US_ASCII).equals("vorbis");
    }

    /** Two short silent tracks shipped with the stand-in. */
    private static void defaults(Path folder) throws Exception {
        for (String name : List.of("quiet_dawn.ogg", "still_night.ogg"))
            try (InputStream track = Music.class.getResourceAsStream("music/" + name)) { Files.copy(track, folder.resolve(name)); }
    }
}
