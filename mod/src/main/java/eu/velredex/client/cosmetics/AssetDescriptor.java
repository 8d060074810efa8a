/*
 * Validates one cosmetic asset entry from JSON and holds its metadata, download URL, 32-byte key
 * and renderer settings. parse checks the id format, version, hash and size, and requires the URL
 * to point at the configured origin or one allowed mirror host, which it rewrites to the origin.
 * It then checks renderer fields by asset type, throwing IllegalArgumentException at the first bad
 * value. The accessors read renderer fields, and frame turns elapsed seconds into a frame index.
 */
package eu.velredex.client.cosmetics;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public record AssetDescriptor(
        String id,
        String name,
        String type,
        int version,
        String hash,
        long size,
        URI url,
        byte[] key,
        JsonObject renderer) {
    /**
     * Defaults to a built-in address and can be overridden by a system property. Download URLs
     * must match its scheme, host and port.
     */
    private static final URI ORIGIN = URI.create(System.getProperty("velredex.assets.url", "https://api.assets.example"));

    public static AssetDescriptor parse(JsonObject json) {
        String id = json.get("id").getAsString();
        String type = json.get("type").getAsString();
        String hash = json.get("hash").getAsString();
        // The id must be one of the six known types, a colon, then 1 to 64 lowercase letters,
        // digits or underscores. Its prefix must equal the type field, e.g. cape:red_wave with
        // type cape.
        if (!id.matches("(cape|icon|wing|shield|emote|aura):[a-z0-9_]{1,64}") || !id.startsWith(type + ":")) {
            throw new IllegalArgumentException("Asset ID");
        }
        int version = json.get("assetVersion").getAsInt();
        long size = json.get("size").getAsLong();
        URI url = URI.create(json.get("url").getAsString());
        // Size must be between 32 bytes and 512 MiB, and the hash must be 64 lowercase hex digits.
        if (version < 1 || !hash.matches("[a-f0-9]{64}") || size < 32 || size > 512 * 1024 * 1024) {
            throw new IllegalArgumentException("Asset version/size/hash");
        }
        // Requires the origin's scheme and port, either the origin host or the mirror host, and no
        // user info, query or fragment. The path must name type, id, a number and the hash, ending
        // in .dat.
        if (!ORIGIN.getScheme().equals(url.getScheme()) || !(ORIGIN.getHost().equals(url.getHost()) || "mirror.assets.example".equals(url.getHost())) || url.getPort() != ORIGIN.getPort()
                || url.getUserInfo() != null || url.getQuery() != null || url.getFragment() != null
                || !url.getPath().matches("/cosmetics/(cape|icon|wing|shield|emote|aura)/[a-z0-9_]+/[0-9]+/[a-f0-9]{64}\\.dat")) {
            throw new IllegalArgumentException("Asset origin");
        }
        if ("mirror.assets.example".equals(url.getHost())) {
            // A mirror URL is rebuilt on the origin with the same raw path, so the stored URL
            // always targets the origin.
            url = URI.create(ORIGIN + url.getRawPath());
        }
        byte[] key = Base64.getDecoder().decode(json.get("key").getAsString());
        if (key.length != 32) {
            throw new IllegalArgumentException("AES key");
        }
        // deepCopy keeps the stored renderer independent of the parsed JSON tree.
        JsonObject renderer = json.getAsJsonObject("renderer").deepCopy();
        if (type.equals("emote")) {
            double duration = renderer.get("duration").getAsDouble();
            if (!Double.isFinite(duration) || duration < .1 || duration > 60) {
                throw new IllegalArgumentException("Emote duration");
            }
            if (!renderer.get("animation").getAsString().matches("[A-Za-z0-9_.-]{1,128}")) {
                throw new IllegalArgumentException("Animation name");
            }
            bounded(renderer, "textureWidth", 1, 2048);
            bounded(renderer, "textureHeight", 1, 2048);
            bounded(renderer, "thumbnailWidth", 1, 512);
            bounded(renderer, "thumbnailHeight", 1, 512);
        } else {
            bounded(renderer, "frames", 1, 240);
            bounded(renderer, "fps", 1, 60);
            if (type.equals("cape") || type.equals("icon")) {
                int w = bounded(renderer, "width", 1, 2048);
                int h = bounded(renderer, "height", 1, 2048);
                // A cape must be twice as wide as it is high, with a width that is a multiple of
                // 64, and outerU must be 1 or 12. For example, 128x64 passes and 128x128 fails.
                if (type.equals("cape") && (w != h * 2 || w % 64 != 0 || renderer.get("outerU").getAsInt() != 1 && renderer.get("outerU").getAsInt() != 12)) {
                    throw new IllegalArgumentException("Cape UV layout");
                }
                bounded(renderer, "code", 1, 1_000_000);
                // parent is required for icons and checked whenever it is present; it may be
                // empty.
                if ((type.equals("icon") || renderer.has("parent")) && !renderer.get("parent").getAsString().matches("[a-z0-9_]{0,64}")) {
                    throw new IllegalArgumentException("Style parent");
                }
                // includedStyle, when present, must be a boolean and needs a non-empty parent that
                // is not the asset itself.
                if (renderer.has("includedStyle") && (!renderer.get("includedStyle").isJsonPrimitive() || !renderer.get("includedStyle").getAsJsonPrimitive().isBoolean()
                        || !renderer.has("parent") || renderer.get("parent").getAsString().isEmpty()
                        || id.equals(type + ":" + renderer.get("parent").getAsString()))) {
                    throw new IllegalArgumentException("Included style");
                }
                if (renderer.has("styleName") && renderer.get("styleName").getAsString().length() > 24) {
                    throw new IllegalArgumentException("Style label");
                }
            } else if (type.equals("aura")) {
                bounded(renderer, "textureWidth", 64, 64);
                bounded(renderer, "textureHeight", 64, 64);
                bounded(renderer, "frames", 1, 1);
                if (!renderer.get("color").getAsString().matches("[a-fA-F0-9]{6}")) {
                    throw new IllegalArgumentException("Aura color");
                }
                for (String field : List.of("scrollX", "scrollY", "opacity")) {
                    double value = renderer.get(field).getAsDouble();
                    // scrollX and scrollY must lie in -1 to 1, and opacity in 0 to 1.
                    if (!Double.isFinite(value) || value > 1 || value < (field.equals("opacity") ? 0 : -1)) {
                        throw new IllegalArgumentException("Aura renderer");
                    }
                }
            } else {
                int w = bounded(renderer, "textureWidth", 1, 8192);
                int h = bounded(renderer, "textureHeight", 1, 8192);
                int c = bounded(renderer, "columns", 1, 480);
                int rows = bounded(renderer, "rows", 1, 240);
                int variants = bounded(renderer, "variants", 1, 2);
                // The atlas may hold at most 40 million pixels, must divide evenly into its
                // columns and rows, and needs a cell for every frame of every variant. For
                // example, 4 columns by 2 rows fits 4 frames with 2 variants, but not 5.
                if ((long) w * h > 40_000_000 || w % c != 0 || h % rows != 0 || (long) c * rows < renderer.get("frames").getAsInt() * variants) {
                    throw new IllegalArgumentException("Atlas layout");
                }
                for (String field : List.of("width", "height", "depth", "offsetY", "offsetZ", "flapSpeed", "flapAngle")) {
                    double value = renderer.get(field).getAsDouble();
                    if (!Double.isFinite(value) || Math.abs(value) > 10) {
                        throw new IllegalArgumentException("Geometry");
                    }
                }
                if (renderer.get("width").getAsDouble() <= 0 || renderer.get("height").getAsDouble() <= 0
                        || !Set.of("round", "contour").contains(renderer.get("shape").getAsString())) {
                    throw new IllegalArgumentException("Shape");
                }
            }
            // Every non-emote type needs a boolean loop, which frame() reads.
            if (!renderer.has("loop") || !renderer.get("loop").isJsonPrimitive() || !renderer.get("loop").getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Loop");
            }
        }
        String name = json.get("name").getAsString();
        if (name.length() > 80) {
            throw new IllegalArgumentException("Name");
        }
        return new AssetDescriptor(id, CosmeticLabels.name(id, name), type, version, hash, size, url, key, renderer);
    }

    /**
     * Throws with the field name if the value is outside min..max inclusive. A missing field fails
     * with a NullPointerException from get.
     */
    private static int bounded(JsonObject renderer, String key, int min, int max) {
        int n = renderer.get(key).getAsInt();
        if (n >= min && n <= max) {
            return n;
        }
        throw new IllegalArgumentException(key);
    }

    public String localId() {
        return id.substring(id.indexOf(':') + 1);
    }

    public int integer(String field) {
        return renderer.get(field).getAsInt();
    }

    public float number(String field) {
        return renderer.get(field).getAsFloat();
    }

    public String string(String field) {
        return renderer.get(field).getAsString();
    }

    /**
     * Converts elapsed seconds at the asset's fps into a frame index: looping assets wrap, others
     * stop on the last frame. At 10 fps with 24 frames, 3.0 seconds gives raw frame 30, which
     * becomes 6 when looping or 23 otherwise. Negative times give 0.
     */
    public int frame(double seconds) {
        long n = Math.max(0L, (long) (seconds * integer("fps")));
        return renderer.get("loop").getAsBoolean()
                ? (int) (n % integer("frames"))
                : (int) Math.min(n, integer("frames") - 1L);
    }
}
