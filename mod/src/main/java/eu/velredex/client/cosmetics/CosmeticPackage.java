/*
 * Opens an encrypted cosmetic package, checks its JSON header against an expected AssetDescriptor,
 * and indexes the named records it contains. The constructor rejects any mismatch in the magic
 * tag, header size, identity fields, entry layout or file size, and turns runtime parse errors
 * into IOException. read then finds one record, decrypts it with AES-GCM using the descriptor key,
 * the record nonce and the raw header bytes as associated data, and inflates it to exactly its
 * declared size. The index is filled only in the constructor and is only read after that.
 */
package eu.velredex.client.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CosmeticPackage {
    private final Path path;
    private final AssetDescriptor descriptor;
    /**
     * Raw header bytes are kept because read passes them as GCM associated data, so changing any
     * header byte makes every record fail authentication.
     */
    private final byte[] header;
    /**
     * This is where record data begins: 8 magic bytes, plus the 4-byte length, plus the header.
     */
    private final long start;
    private final Map<String, Record> records = new HashMap<>();

    public CosmeticPackage(Path path, AssetDescriptor descriptor) throws IOException {
        this.path = path;
        this.descriptor = descriptor;
        try (var in = new DataInputStream(Files.newInputStream(path))) {
            if (!Arrays.equals(in.readNBytes(8), "PXCA0001".getBytes(StandardCharsets.US_ASCII)))
                throw new IOException("Asset format");
            int length = in.readInt();
            // Bounds the header length before allocating its buffer.
            if (length < 2 || length > 262_144) throw new IOException("Header size");
            header = in.readNBytes(length);
            // readNBytes returns fewer bytes at end of stream, so a short header is caught here.
            if (header.length != length) throw new EOFException();
            // For example, a 300-byte header puts record 0 at file offset 312.
            start = 12L + length;
            var json = JsonParser.parseString(new String(header, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing field makes get return null, and the NullPointerException that follows is
            // wrapped by the catch below. The renderer is compared as a JSON value using equals.
            if (json.get("formatVersion").getAsInt() != 1
                    || !json.get("id").getAsString().equals(descriptor.id())
                    || !json.get("type").getAsString().equals(descriptor.type())
                    || json.get("assetVersion").getAsInt() != descriptor.version()
                    || !json.get("renderer").equals(descriptor.renderer()))
                throw new IOException("Asset identity");
            // expected is the end of the last record relative to start, and raw sums the declared
            // uncompressed sizes.
            long expected = 0;
            long raw = 0;
            JsonArray list = json.getAsJsonArray("entries");
            if (list.isEmpty() || list.size() > 2048) throw new IOException("Entry count");
            for (JsonElement element : list) {
                JsonObject item = element.getAsJsonObject();
                var name = item.get("name").getAsString();
                long offset = item.get("offset").getAsLong();
                int size = item.get("size").getAsInt();
                int rawSize = item.get("rawSize").getAsInt();
                byte[] nonce = Base64.getDecoder().decode(item.get("nonce").getAsString());
                // Records must be contiguous, so the first offset must be 0. A size of at least 16
                // leaves room for the 128-bit GCM tag. Names may not start with '/', may not
                // contain "..", and may not repeat.
                if (!name.matches("[a-z0-9_/.-]{1,160}") || name.startsWith("/") || name.contains("..")
                        || offset != expected || size < 16 || size > 128 * 1024 * 1024
                        || rawSize < 0 || rawSize > 128 * 1024 * 1024 || nonce.length != 12
                        || records.containsKey(name))
                    throw new IOException("Invalid record");
                // For example, sizes 100 and 40 require offsets 0 and 100, which leaves expected
                // at 140.
                expected = offset + size;
                raw += rawSize;
                // Packed data may not exceed the descriptor's size, and the total uncompressed
                // data is capped at 1 GiB.
                if (expected + start > descriptor.size() || raw > 1024L * 1024 * 1024)
                    throw new IOException("Package limits");
                records.put(name, new Record(offset, size, rawSize, nonce));
            }
            // The file must end exactly after the last record and match the descriptor size, so
            // gaps and trailing bytes are rejected.
            if (start + expected != Files.size(path) || Files.size(path) != descriptor.size())
                throw new IOException("Truncated/trailing package");
        } catch (RuntimeException error) {
            // JSON syntax errors, wrong element types, missing fields and bad Base64 all end up
            // here as IOException.
            throw new IOException("Malformed asset header", error);
        }
    }

    /**
     * Unknown names throw FileNotFoundException. Each call opens the file again and reads only
     * that record's bytes.
     */
    public byte[] read(String name) throws IOException {
        var record = records.get(name);
        if (record == null) throw new FileNotFoundException(name);
        try (var file = new RandomAccessFile(path.toFile(), "r")) {
            file.seek(start + record.offset);
            var encrypted = new byte[record.size];
            file.readFully(encrypted);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(descriptor.key(), "AES"),
                    new GCMParameterSpec(128, record.nonce));
            cipher.updateAAD(header);
            // A tag mismatch or wrong key throws here and is wrapped as an authentication failure
            // below.
            var compressed = cipher.doFinal(encrypted);
            try (var inflater = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
                // Asking for one byte more than the declared size shows overlong output. For raw
                // 500, a 501-byte result fails, and so does any byte left after exactly 500.
                var output = inflater.readNBytes(record.raw + 1);
                if (output.length != record.raw || inflater.read() != -1)
                    throw new IOException("Decompression size");
                return output;
            }
        } catch (IOException error) {
            // IOExceptions, including FileNotFoundException, keep their type, and only other
            // failures are wrapped.
            throw error;
        } catch (Exception error) {
            throw new IOException("Asset authentication failed", error);
        }
    }

    /**
     * Returns an unmodifiable snapshot of the record names.
     */
    public Set<String> names() { return Set.copyOf(records.keySet()); }

    /**
     * size is the encrypted length including the tag, and raw is the expected inflated length.
     */
    private record Record(long offset, int size, int raw, byte[] nonce) {}
}
