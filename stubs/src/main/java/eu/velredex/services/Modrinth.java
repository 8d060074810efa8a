// Replaces Modrinth's API (api.modrinth.com/v2) and its download host (cdn.modrinth.com) for the mod's resource-pack
// browser (ModrinthPacks, PackIcons, ModrinthPackScreen): a small working one over resource-pack zips on this machine,
// not Modrinth.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The packs are the zips of its data folder ({@code modrinth}): a zip at the top fits every game version, one in a
 * folder named after a game version ({@code modrinth/26.1/x.zip}) fits that version only. A pack's title is its file
 * name, its description pack.mcmeta's, its resolution category the width of its first block texture, its icon its
 * pack.png. Search takes the query (every word in the title or the description), the facets (all of the lists, one
 * of each list: project_type, versions, categories), the sort (relevance, downloads, updated, newest) and the page.
 * Each pack has one release, its zip with its size and hashes; each download of it counts.
 */
public final class Modrinth implements Service {
    /**
     * Each pack becomes a project with exactly one release, its zip, whereas a Modrinth project
     * can list many versions.
     */
    private record Pack(String id, String title, String description, String author, Set<String> versions, String resolution,
                        Path file, long size, String sha512, String sha1, Instant updated, Instant created, byte[] icon, AtomicLong downloads) {}

    private final List<Pack> packs = new ArrayList<>();
    private String cdn;

    @Override
    public Map<String, String> start(Services services) throws Exception {
        cdn = services.origin();
        Path folder = Service.data("modrinth", Modrinth::defaults);
        try (var files = Files.walk(folder, 2)) {
            for (Path file : files.filter(file -> file.toString().endsWith(".zip")).sorted().toList()) {
                Path version = folder.relativize(file).getParent();
                Pack pack = read(folder.relativize(file).toString(), file, version == null ? Set.of() : Set.of(version.toString()));
                if (pack != null) packs.add(pack); else System.out.println("Modrinth: " + file + " has no pack.mcmeta, left out");
            }
        }
        services.http().createContext("/v2/search", exchange -> Services.answer(exchange, () -> search(query(exchange.getRequestURI()))));
        // Only /v2/project/<id>/version is served. Modrinth also answers /v2/project/<id> with the
        // project itself and accepts a slug in place of the id, which this stub does not look up.
        services.http().createContext("/v2/project/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/"); // "", v2, project, id, version
            JsonArray versions = path.length == 5 && path[4].equals("version") ? versions(path[3], query(exchange.getRequestURI())) : null;
            Service.send(exchange, "application/json", versions == null ? null : versions.toString().getBytes(StandardCharsets.UTF_8));
        });
        services.http().createContext("/data/", this::file);
        return Map.of("velredex.modrinth.url", services.origin(), "velredex.modrinth.cdn.url", services.origin());
    }

    /** A pack from its zip, or null when the zip holds no pack.mcmeta. */
    private static Pack read(String name, Path file, Set<String> versions) throws Exception {
        String description, resolution = "";
        byte[] icon = null;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry meta = zip.getEntry("pack.mcmeta");
            if (meta == null) return null;
            try (var input = zip.getInputStream(meta)) {
                description = plain(JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack").get("description"));
            }
            if (zip.getEntry("pack.png") != null) try (var input = zip.getInputStream(zip.getEntry("pack.png"))) { icon = input.readAllBytes(); }
            ZipEntry texture = zip.stream().filter(e -> e.getName().matches("assets/minecraft/textures/block/[^/]+\\.png")).sorted(Comparator.comparing(ZipEntry::getName)).findFirst().orElse(null);
            if (texture != null) try (var input = zip.getInputStream(texture)) {
                byte[] header = input.readNBytes(24); // PNG signature, IHDR length and type, then the width
                int width = header.length == 24 ? (header[16] & 255) << 24 | (header[17] & 255) << 16 | (header[18] & 255) << 8 | header[19] & 255 : 0;
                resolution = width <= 0 ? "" : width <= 8 ? "8x-" : width >= 512 ? "512x+" : Set.of(16, 32, 48, 64, 128, 256).contains(width) ? width + "x" : "";
            }
        }
        byte[] bytes = Files.readAllBytes(file);
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        // Modrinth assigns its own base62 project ids. Here the id is the first 8 hex digits of
        // the SHA-256 of the zip's path under the data folder, so it stays the same across starts
        // while the file keeps its name and folder.
        String id = hex("SHA-256", name.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
        // The author is the zip's owner on this machine rather than a Modrinth user name.
        return new Pack(id, file.getFileName().toString().replaceFirst("\\.zip$", ""), description, Files.getOwner(file).getName(), versions, resolution,
                file, bytes.length, hex("SHA-512", bytes), hex("SHA-1", bytes), attributes.lastModifiedTime().toInstant(), attributes.creationTime().toInstant(), icon, new AtomicLong());
    }

    /** The plain text of a description: a string, or a text component's text parts. */
    static String plain(JsonElement text) {
        if (text == null || text.isJsonNull()) return "";
        if (text.isJsonPrimitive()) return text.getAsString().replaceAll("§.", "");
        StringBuilder plain = new StringBuilder();
        if (text.isJsonArray()) for (JsonElement part : text.getAsJsonArray()) plain.append(plain(part));
        else plain.append(plain(text.getAsJsonObject().get("text"))).append(plain(text.getAsJsonObject().get("extra")));
        return plain.toString();
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** How well the pack matches the query words: 0 when a word is in neither its title nor its description. */
    private static int score(Pack pack, List<String> words) {
        int score = 1;
        for (String word : words) {
            boolean title = pack.title.toLowerCase(Locale.ROOT).contains(word), description = pack.description.toLowerCase(Locale.ROOT).contains(word);
            if (!title && !description) return 0;
            score += title ? 3 : 1;
        }
        return score;
    }

    private static boolean facet(Pack pack, String facet) {
        String key = facet.substring(0, Math.max(0, facet.indexOf(':'))), value = facet.substring(facet.indexOf(':') + 1);
        return switch (key) {
            case "project_type" -> value.equals("resourcepack");
            case "versions" -> pack.versions.isEmpty() || pack.versions.contains(value);
            // Modrinth projects also carry theme categories. Here a pack's only category is its
            // resolution, so any other category value never matches.
            case "categories" -> pack.resolution.equals(value);
            // Modrinth accepts more facet keys, such as license or client_side, and operators
            // other than the colon. Here any other key, or a facet with no colon, fails with 400,
            // and everything after the first colon is taken as the value.
            default -> throw new Services.Failure(400, "Invalid facet " + facet);
        };
    }

    private JsonObject search(Map<String, String> query) {
        List<String> words = List.of(query.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+")).stream().filter(word -> !word.isEmpty()).toList();
        JsonArray facets = JsonParser.parseString(query.getOrDefault("facets", "[]")).getAsJsonArray();
        int limit = Math.clamp(Integer.parseInt(query.getOrDefault("limit", "10")), 0, 100), offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        Comparator<Pack> order = switch (query.getOrDefault("index", "relevance")) {
            case "relevance" -> Comparator.comparingInt(pack -> -score(pack, words));
            // Unlike Modrinth's persisted counts, downloads live only in memory, so every pack
            // starts again at zero on each start.
            case "downloads" -> Comparator.comparingLong(pack -> -pack.downloads.get());
            case "updated" -> Comparator.comparing(Pack::updated).reversed();
            case "newest" -> Comparator.comparing(Pack::created).reversed();
            // Modrinth also sorts by follows, which fails with 400 here.
            default -> throw new Services.Failure(400, "Invalid index");
        };
        List<Pack> found = packs.stream().filter(pack -> score(pack, words) > 0).filter(pack -> {
            for (JsonElement any : facets) {
                boolean one = false;
                for (JsonElement facet : any.getAsJsonArray()) one |= facet(pack, facet.getAsString());
                if (!one) return false;
            }
            return true;
        }).sorted(order.thenComparing(Pack::title)).toList();
        JsonArray hits = new JsonArray();
        for (Pack pack : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            JsonObject hit = new JsonObject();
            // Hits carry no slug, which Modrinth's search hits include.
            hit.addProperty("project_id", pack.id);
            hit.addProperty("project_type", "resourcepack");
            hit.addProperty("title", pack.title);
            hit.addProperty("description", pack.description);
            hit.addProperty("author", pack.author);
            hit.addProperty("downloads", pack.downloads.get());
            if (pack.icon != null) hit.addProperty("icon_url", cdn + "/data/" + pack.id + "/icon.png");
            hit.add("versions", strings(pack.versions));
            hit.add("categories", strings(pack.resolution.isEmpty() ? Set.of() : Set.of(pack.resolution)));
            hit.addProperty("date_modified", pack.updated.toString());
            hit.addProperty("date_created", pack.created.toString());
            hits.add(hit);
        }
        JsonObject answer = new JsonObject();
        answer.add("hits", hits);
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        answer.addProperty("total_hits", found.size());
        return answer;
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        values.stream().sorted().forEach(array::add);
        return array;
    }

    /** The project's releases for the loaders and game versions asked for (its one release, or none), or null for an unknown project. */
    private JsonArray versions(String id, Map<String, String> query) {
        Pack pack = packs.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
        if (pack == null) return null;
        JsonArray versions = new JsonArray();
        JsonArray loaders = JsonParser.parseString(query.getOrDefault("loaders", "[\"minecraft\"]")).getAsJsonArray(), games = JsonParser.parseString(query.getOrDefault("game_versions", "[]")).getAsJsonArray();
        if (!loaders.contains(new JsonPrimitive("minecraft")) || !pack.versions.isEmpty() && !games.isEmpty() && games.asList().stream().noneMatch(game -> pack.versions.contains(game.getAsString())))
            return versions;
        JsonObject version = new JsonObject(), file = new JsonObject(), hashes = new JsonObject();
        String versionId = pack.sha1.substring(0, 8), filename = pack.file.getFileName().toString();
        hashes.addProperty("sha512", pack.sha512);
        hashes.addProperty("sha1", pack.sha1);
        file.add("hashes", hashes);
        file.addProperty("url", cdn + "/data/" + pack.id + "/versions/" + versionId + "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20"));
        file.addProperty("filename", filename);
        file.addProperty("primary", true);
        file.addProperty("size", pack.size);
        JsonArray files = new JsonArray();
        files.add(file);
        version.addProperty("id", versionId);
        version.addProperty("project_id", pack.id);
        version.addProperty("name", pack.title);
        version.addProperty("version_type", "release");
        version.add("game_versions", pack.versions.isEmpty() ? games : strings(pack.versions));
        version.add("loaders", strings(Set.of("minecraft")));
        version.addProperty("date_published", pack.updated.toString());
        version.add("files", files);
        versions.add(version);
        return versions;
    }

    /** The download host: /data/<id>/icon.png and /data/<id>/versions/<version>/<file name>, which counts a download. */
    private void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", data, id, icon.png | versions, version, name
        Pack pack = path.length > 3 ? packs.stream().filter(p -> p.id.equals(path[2])).findFirst().orElse(null) : null;
        byte[] data = null;
        if (pack != null && path.length == 4 && path[3].equals("icon.png")) data = pack.icon;
        else if (pack != null && path.length == 6 && path[3].equals("versions") && path[4].equals(pack.sha1.substring(0, 8)) && path[5].equals(pack.file.getFileName().toString())) {
            data = Files.readAllBytes(pack.file);
            pack.downloads.incrementAndGet();
        }
        Service.send(exchange, path.length == 4 ? "image/png" : "application/zip", data);
    }

    /** Three small packs of one block texture each: two for every version, one for 26.1. */
    private static void defaults(Path folder) throws Exception {
        Object[][] packs = {{"Soft Pastels", "Gentle pastel colours for every block.", 16, 0xFFB7E4C7},
                {"Crisp Stone", "Sharper stone, ores and cobblestone.", 32, 0xFF8D99AE}, {"26.1/Night Glow", "Glowing ores for dark caves.", 64, 0xFF3A0CA3}};
        for (Object[] pack : packs) {
            Path zip = folder.resolve(pack[0] + ".zip");
            Files.createDirectories(zip.getParent());
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("pack.mcmeta"));
                JsonObject meta = new JsonObject(), about = new JsonObject();
                about.addProperty("pack_format", 75);
                about.addProperty("description", (String) pack[1]);
                meta.add("pack", about);
                out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("pack.png"));
                png(out, 64, (int) pack[3]);
                out.putNextEntry(new ZipEntry("assets/minecraft/textures/block/stone.png"));
                png(out, (int) pack[2], (int) pack[3]);
            }
        }
    }

    /** A square PNG of the colour, lighter in a checker of eighths. */
    private static void png(OutputStream out, int size, int argb) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, (x * 8 / size + y * 8 / size) % 2 == 0 ? argb : argb | 0x303030);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        out.write(bytes.toByteArray());
    }
}
