/*
 * Converts chat filter lists to and from a small JSON document tagged with a format name and
 * version 1, for sharing outside the main config. decode checks all incoming text; read adds a
 * byte-size limit before it, and write stores what encode produced. write fills a temp file beside
 * the target and then moves it into place.
 */
package eu.velredex.client.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.config.ClientConfig;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Encodes and safely writes portable chat filter files. */
public final class FilterTransfer {
    public static String encode(List<ChatLayout.Filter> filters) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "velredex-chat-filters");
        root.addProperty("version", 1);
        root.add("filters", ClientConfig.GSON.toJsonTree(filters));
        return ClientConfig.GSON.toJson(root);
    }

    public static List<ChatLayout.Filter> decode(String text) throws IOException {
        try {
            // Counts characters; read has already bounded the bytes, so this covers callers that
            // pass text directly.
            if (text.length() > 256 * 1024) throw new IOException("Filter file is too large");
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // A missing field yields null and a non-object root throws; both end as
            // RuntimeExceptions that are wrapped below as "Invalid filter file".
            if (!"velredex-chat-filters".equals(root.get("format").getAsString())
                    || root.get("version").getAsInt() != 1)
                throw new IOException("This is not a supported Velredex filter file");
            JsonArray array = root.getAsJsonArray("filters");
            // More than 32 entries are rejected, not truncated.
            if (array == null || array.size() > 32)
                throw new IOException("At most 32 filters can be imported");
            // Entries go into a throwaway tab so ChatLayout.normalizeFilters can run on them, and
            // that tab's list is returned.
            ChatLayout.Tab tab = new ChatLayout.Tab();
            for (JsonElement item : array) {
                if (!item.isJsonObject()) throw new IOException("Invalid filter");
                tab.filters.add(ClientConfig.GSON.fromJson(item, ChatLayout.Filter.class));
            }
            ChatLayout.normalizeFilters(tab);
            return tab.filters;
        } catch (RuntimeException e) {
            throw new IOException("Invalid filter file", e);
        }
    }

    public static List<ChatLayout.Filter> read(Path file) throws IOException {
        if (Files.size(file) > 256 * 1024) throw new IOException("Filter file is too large");
        return decode(Files.readString(file));
    }

    public static void write(Path file, String data) throws IOException {
        // Created in the target's folder so the move stays on one file system; the move is atomic
        // where supported, otherwise a plain replacing move.
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), ".velredex-filters-", ".tmp");
        try {
            Files.writeString(temp, data);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path is gone, so this removes it only when writing
            // or moving failed.
            Files.deleteIfExists(temp);
        }
    }

    private FilterTransfer() {}
}
