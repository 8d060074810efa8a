/*
 * Searches Modrinth resource packs over its HTTP API and downloads one verified pack into a
 * folder. Both entry points run on one shared daemon thread and return futures that fail with a
 * CompletionException wrapping the underlying error. Search replies pass through json(), which
 * caps response size, and are cached by their full parameter set. install() picks a version and
 * ZIP file from the API, checks the download URL, size and SHA-512 hash, streams into a temporary
 * file in the target folder, and moves it into place only once the archive holds pack.mcmeta.
 */
package eu.velredex.client.packs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ModrinthPacks {
    /**
     * icon is the empty string when the search hit has no icon URL.
     */
    public record Pack(String id, String title, String description, String author, long downloads, String icon) {}
    public record Results(List<Pack> packs, int total) {}

    /**
     * One daemon thread serialises every search and install, which is what lets CACHE go
     * unsynchronised, and it does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex resource packs"); t.setDaemon(true); return t; });
    /**
     * Redirects are never followed, so the host check on download URLs applies to the host
     * actually contacted.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();
    // Only touched from the single IO thread.
    private static final Map<String, Results> CACHE = new LinkedHashMap<>();
    private ModrinthPacks() {}
    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
    private static JsonElement json(String path) throws Exception {
        // The base URL can be overridden by a system property; each request times out after 20
        // seconds, on top of the 10-second connect limit.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("velredex.modrinth.url", "https://api.modrinth.com") + "/v2/" + path)).timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Velredex/1.0.2 (resource-pack browser)").build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Modrinth returned HTTP " + response.statusCode());
            // Reading one byte past the 2,000,000 limit detects an oversize body without reading
            // all of it.
            byte[] bytes = input.readNBytes(2_000_001);
            if (bytes.length > 2_000_000) throw new IOException("Modrinth response too large");
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    public static CompletableFuture<Results> search(String query, String game, int page) { return search(query, game, page, "relevance", ""); }
    public static CompletableFuture<Results> search(String query, String game, int page, String sort, String category) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String key = query + "|" + game + "|" + page + "|" + sort + "|" + category;
                Results cached = CACHE.get(key); if (cached != null) return cached;
                java.util.ArrayList<List<String>> filters = new java.util.ArrayList<>();
                filters.add(List.of("project_type:resourcepack")); filters.add(List.of("versions:" + game));
                // Facets serialise as a JSON array of one-element arrays, such as
                // [["project_type:resourcepack"],["versions:" + game]], with a category array
                // added only when one is given.
                if (!category.isEmpty()) filters.add(List.of("categories:" + category));
                String facets = new Gson().toJson(filters);
                // The offset is page times the page size of eight, so page 2 starts at hit 16; a
                // negative page is treated as 0.
                JsonObject data = json("search?query=" + encode(query) + "&facets=" + encode(facets) + "&index=" + encode(sort) + "&limit=8&offset=" + Math.max(0, page) * 8).getAsJsonObject();
                List<Pack> rows = new ArrayList<>();
                for (JsonElement item : data.getAsJsonArray("hits")) {
                    JsonObject p = item.getAsJsonObject();
                    rows.add(new Pack(p.get("project_id").getAsString(), p.get("title").getAsString(), p.get("description").getAsString(),
                            p.get("author").getAsString(), p.get("downloads").getAsLong(),
                            p.has("icon_url") && !p.get("icon_url").isJsonNull() ? p.get("icon_url").getAsString() : ""));
                }
                Results result = new Results(List.copyOf(rows), data.get("total_hits").getAsInt());
                // Rather than evicting single entries, the cache is emptied completely once it
                // holds 32 entries.
                if (CACHE.size() >= 32) CACHE.clear();
                CACHE.put(key, result); return result;
            } catch (Exception error) { throw new CompletionException(error); }
        }, IO);
    }

    // Downloads are only accepted over HTTPS from Modrinth's CDN on the default port.
    public static boolean trustedDownload(URI uri) {
        URI cdn = URI.create(System.getProperty("velredex.modrinth.cdn.url", "https://cdn.modrinth.com"));
        // Scheme and host must match the CDN base and user info is refused; the port must match
        // exactly or, against a base without a port, be absent or 443, so an explicit 443 passes
        // and 8443 does not.
        return cdn.getScheme().equals(uri.getScheme()) && cdn.getHost().equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == cdn.getPort() || cdn.getPort() == -1 && uri.getPort() == 443);
    }

    public static CompletableFuture<Path> install(Pack pack, String game, Path directory) {
        return CompletableFuture.supplyAsync(() -> {
            Path temp = null;
            try {
                // The id goes into a request path and the file name, so only ASCII letters and
                // digits are accepted.
                if (!pack.id().matches("[A-Za-z0-9]+")) throw new IOException("Invalid project ID");
                String loaders = "[\"minecraft\"]"; String gameVersions = new Gson().toJson(List.of(game));
                JsonArray versions = json("project/" + pack.id() + "/version?loaders=" + encode(loaders) + "&game_versions=" + encode(gameVersions)).getAsJsonArray();
                JsonObject chosen = null;
                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    if (version.get("version_type").getAsString().equals("release")) { chosen = version; break; }
                }
                // Without any release, the first listed version of whatever type is used.
                if (chosen == null && versions.size() > 0) chosen = versions.get(0).getAsJsonObject();
                if (chosen == null) throw new IOException("No compatible resource pack for " + game);
                JsonObject file = null;
                for (JsonElement element : chosen.getAsJsonArray("files")) {
                    JsonObject candidate = element.getAsJsonObject();
                    // Only .zip files count; the first is kept unless a later one is primary, so a
                    // primary ZIP wins and otherwise the first ZIP is used.
                    if (candidate.get("filename").getAsString().toLowerCase(Locale.ROOT).endsWith(".zip") && (file == null || candidate.get("primary").getAsBoolean())) file = candidate;
                }
                if (file == null) throw new IOException("This release has no ZIP resource pack");
                URI uri = URI.create(file.get("url").getAsString()); if (!trustedDownload(uri)) throw new IOException("Invalid download URL");
                // 268,435,456 bytes is 256 MiB; a non-positive size is refused as well, since the
                // stream check below compares against it.
                long size = file.get("size").getAsLong(); if (size <= 0 || size > 268_435_456L) throw new IOException("Resource pack exceeds 256 MB");
                // A SHA-512 hash is 128 hex digits; anything else aborts before a download starts.
                String hash = file.getAsJsonObject("hashes").get("sha512").getAsString(); if (!hash.matches("[a-fA-F0-9]{128}")) throw new IOException("Missing verified download hash");

                // Resolving the folder's real path puts the temp file and destination in one
                // directory, so the final move stays on one file system.
                Files.createDirectories(directory); Path root = directory.toRealPath();
                // Twelve hash digits in the name keep different files of the same pack apart.
                Path destination = root.resolve("modrinth-" + pack.id() + "-" + hash.substring(0, 12) + ".zip");
                // Reuse an identical earlier download instead of fetching it again.
                if (Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS) && Files.size(destination) == size
                        && HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(destination))).equalsIgnoreCase(hash)) return destination;
                // A file with that name that failed the size or hash check is never overwritten.
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) throw new IOException("A different file already uses this pack name");
                // The dot-prefixed temp file is removed by the finally block on any failure; after
                // a successful move, deleteIfExists finds nothing.
                temp = Files.createTempFile(root, ".velredex-pack-", ".download");
                HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(3)).header("User-Agent", "Velredex/1.0.2").build(), HttpResponse.BodyHandlers.ofInputStream());
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512"); long count = 0;
                try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temp)) {
                    if (response.statusCode() != 200) throw new IOException("Download returned HTTP " + response.statusCode());
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Counting before writing stops a body longer than the declared size as
                        // soon as it overruns.
                        count += read; if (count > size) throw new IOException("Unexpected resource pack size");
                        digest.update(buffer, 0, read); output.write(buffer, 0, read);
                    }
                }
                // A short body is caught here, since the loop rejects only long ones.
                if (count != size || !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(hash)) throw new IOException("Resource pack verification failed");
                // The archive must hold a pack.mcmeta file entry at its root.
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(temp.toFile())) { if (zip.getEntry("pack.mcmeta") == null || zip.getEntry("pack.mcmeta").isDirectory()) throw new IOException("Not a Minecraft resource pack"); }
                // Files.move without options throws if the destination has appeared meanwhile, and
                // the finally block then removes the temp file.
                Files.move(temp, destination); return destination;
            } catch (Exception error) { throw new CompletionException(error); }
            finally { if (temp != null) try { Files.deleteIfExists(temp); } catch (Exception ignored) {} }
        }, IO);
    }
}
