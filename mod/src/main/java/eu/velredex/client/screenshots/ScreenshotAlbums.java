/*
 * Loads and saves album metadata as a pretty-printed JSON array in a hidden file inside the
 * screenshot folder. read returns an empty list when the file is missing and sanitizes every
 * decoded album: it caps the counts, makes ids unique, cleans names and filters photo names. write
 * replaces the file by writing a temporary sibling and then moving it over the target. Album
 * fields are public and mutable, and Gson fills them directly.
 */
package eu.velredex.client.screenshots;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Album metadata stores only photo file names, never image data. */
public final class ScreenshotAlbums {
    public static final class Album {
        public String id = UUID.randomUUID().toString();
        public String name = "Album";
        public Set<String> photos = new LinkedHashSet<>();
        /**
         * Only the file name is compared, so a path in any folder matches when its name is listed.
         */
        public boolean contains(Path file) { return photos.contains(file.getFileName().toString()); }
    }

    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public static List<Album> read(Path folder) throws IOException {
        Path path = folder.resolve(".velredex-albums.json");
        if (!Files.exists(path)) return new ArrayList<>();
        // The size limit of 2,000,000 bytes is checked before the file is read into memory.
        if (Files.size(path) > 2_000_000) throw new IOException("Album metadata too large");
        try {
            Album[] decoded = JSON.fromJson(Files.readString(path), Album[].class);
            List<Album> albums = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            // A file that holds JSON null decodes to a null array, which is treated as having no
            // albums.
            for (Album a : decoded == null ? List.<Album>of() : Arrays.asList(decoded)) {
                // Null entries are skipped, and after 128 albums every further entry is skipped as
                // well.
                if (a == null || albums.size() >= 128) continue;
                // A missing or repeated id is replaced by a new random one, so ids are unique in
                // the result; for two albums both with id "a", the second gets a new id.
                if (a.id == null || !ids.add(a.id)) { a.id = UUID.randomUUID().toString(); ids.add(a.id); }
                a.name = cleanName(a.name);
                Set<String> safe = new LinkedHashSet<>();
                // Only names passing safeFile are kept, up to 20,000 per album; the LinkedHashSet
                // keeps their order and drops duplicates.
                for (String photo : a.photos == null ? Set.<String>of() : a.photos) if (safe.size() < 20_000 && safeFile(photo)) safe.add(photo);
                a.photos = safe;
                albums.add(a);
            }
            return albums;
        } catch (JsonParseException exception) { throw new IOException("Cannot read albums", exception); }
    }

    public static void write(Path folder, List<Album> albums) throws IOException {
        Files.createDirectories(folder);
        Path target = folder.resolve(".velredex-albums.json");
        // The temporary file is created in the same folder, so the move stays on one filesystem
        // and an atomic replace is possible.
        Path temp = Files.createTempFile(folder, ".pixo-albums-", ".tmp");
        // The finally deletes the temporary file if writing or moving failed; after a successful
        // move it no longer exists, so nothing is deleted.
        try {
            Files.writeString(temp, JSON.toJson(albums));
            // If the filesystem cannot move atomically, a plain replacing move is used instead.
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException notAtomic) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Null or blank names become "Album". Otherwise control characters and § are removed, the
     * result is trimmed and cut to 48 characters. A name made only of non-whitespace control
     * characters ends up as an empty string.
     */
    public static String cleanName(String value) {
        if (value == null || value.isBlank()) return "Album";
        String clean = value.replaceAll("[\\p{Cntrl}§]", "").trim();
        return clean.substring(0, Math.min(48, clean.length()));
    }

    /** Accepts only plain PNG file names without path separators. */
    public static boolean safeFile(String value) {
        // For example, "shot.PNG" passes, while "a/b.png", "C:x.png" and names of 256 or more
        // characters fail.
        return value != null && !value.contains("/") && !value.contains("\\") && !value.contains(":")
                && !value.contains("\0") && value.toLowerCase(Locale.ROOT).endsWith(".png") && value.length() < 256;
    }

    private ScreenshotAlbums() {}
}
