/*
 * Builds, checks and stores profile documents. snapshot wraps a profile, serialized with
 * ClientConfig's Gson, under format, version and name fields. parse checks the size, the format,
 * the version and that the profile deserializes, then returns a cleaned name with a copy of the
 * profile object. read caps the file size before parsing, and write replaces the target file
 * through a temporary file in the same directory.
 */
package eu.velredex.client.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Portable profile documents: {"format": "velredex-profile", "version": 1, "name", "profile"}, shared as a code or a file. */
public final class ProfileTransfer {
    public record Document(String name, JsonObject profile) {}

    public static JsonObject snapshot(String name, ClientConfig.Profile profile) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "velredex-profile");
        root.addProperty("version", 1);
        root.addProperty("name", name);
        root.add("profile", ClientConfig.GSON.toJsonTree(profile));
        return root;
    }

    /** Checks a document and cleans its name to what profile names allow (letters, digits, space, - and _, at most 32). */
    public static Document parse(String json) throws IOException {
        // The same 256 KiB cap that read applies, but counted here in chars rather than bytes.
        if (json.length() > 256 * 1024) throw new IOException("Profile is too large");
        try {
            // A Gson or cast failure is turned into an IOException by the catch below. Examples
            // are a root that is not an object, or a missing format field, where getAsString on
            // null throws NullPointerException.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"velredex-profile".equals(root.get("format").getAsString()) || root.get("version").getAsInt() != 1)
                throw new IOException("This is not a supported Velredex profile");
            JsonObject profile = root.getAsJsonObject("profile");
            if (profile == null || ClientConfig.GSON.fromJson(profile, ClientConfig.Profile.class) == null) throw new IOException("Invalid profile");
            JsonElement name = root.get("name");
            String clean = (name != null && name.isJsonPrimitive() ? name.getAsString() : "").replaceAll("[^A-Za-z0-9 _-]", "").strip();
            // The name is cut to 32 and stripped again, since the cut can leave a trailing space;
            // for example "My  Profile!!" becomes "My  Profile".
            clean = clean.substring(0, Math.min(32, clean.length())).strip();
            return new Document(clean.isEmpty() ? "Imported" : clean, profile.deepCopy());
        } catch (RuntimeException e) {
            throw new IOException("Invalid profile", e);
        }
    }

    public static Document read(Path file) throws IOException {
        if (Files.size(file) > 256 * 1024) throw new IOException("Profile file is too large");
        return parse(Files.readString(file));
    }

    public static void write(Path file, JsonObject document) throws IOException {
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), ".velredex-profile-", ".tmp");
        try {
            Files.writeString(temp, ClientConfig.GSON.toJson(document));
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failed write or move it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
    private ProfileTransfer() {}
}
