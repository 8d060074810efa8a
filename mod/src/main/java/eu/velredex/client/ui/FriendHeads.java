/*
 * Draws friend heads and a small full-body figure in the GUI, and fetches skins for players who
 * are not on the current server. draw either uses a live server skin or looks up a Face in an
 * access-ordered cache. A missing face schedules load on a two-thread daemon pool, which reads the
 * session profile and downloads the skin. From it, load derives an 8x8 colour face, an 8x8 grey
 * face and a 64x64 downsample, then registers them as textures back on the client thread through
 * Minecraft.execute. drop builds the body from the 64x64 texture once it exists, and overflowing
 * the cache releases the textures of evicted entries.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

public final class FriendHeads {
    /**
     * Daemon threads, so pending skin downloads do not keep the JVM alive on exit; at most two
     * loads run at once and the rest wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2,
            runnable -> { Thread thread = new Thread(runnable, "Velredex friend skins"); thread.setDaemon(true); return thread; });

    /**
     * A nested holder class, so the HTTP client is built on the first fetch rather than when
     * FriendHeads is initialised; connecting is limited to 4 s, and fetch adds an 8 s per-request
     * timeout.
     */
    private static final class Network { static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(java.time.Duration.ofSeconds(4)).build(); }

    /** Access-ordered LRU: GL textures recycle cleanly at capacity. */
    private static final LinkedHashMap<UUID, Face> CACHE = new LinkedHashMap<>(64, 0.75F, true);

    /**
     * Per-UUID texture state: color and gray are 8x8 face textures and skin is the 64x64
     * downsample. loading marks a fetch in flight, and retry is the epoch millisecond before which
     * a failed load is not retried; it starts at 0, so the first draw starts a load.
     */
    private static final class Face {
        Identifier color, gray, skin;
        boolean loading;
        long retry;
    }

    /**
     * All drawing is relative to (x, y) through a pushed translation, with the head at (4 or 0, 3)
     * and size 14. draw is called first because it both renders the head and may create the cache
     * entry, so the second lookup sees that entry.
     */
    public static void drop(GuiGraphicsExtractor g, UUID uuid, String name, int x, int y, boolean left) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        Face face = CACHE.get(uuid);
        draw(g, uuid, name, false, left ? 4 : 0, 3, 14);
        face = CACHE.get(uuid);
        Identifier skin = face == null ? null : face.skin;
        if (skin != null) {
            // Torso, arms and legs below the head, then the head's top and side.
            part(g, skin, 2, 17, 11, 7, 20, 20, 8, 8, 0xFFFFFFFF);
            part(g, skin, 0, 17, 3, 7, 44, 20, 4, 8, 0xFFDDDDDD);
            part(g, skin, 13, 17, 3, 7, 44, 20, 4, 8, 0xFFBBBBBB);
            part(g, skin, 2, 24, 5, 3, 4, 26, 4, 6, 0xFFFFFFFF);
            part(g, skin, 8, 24, 5, 3, 4, 26, 4, 6, 0xFFDDDDDD);
            // Four one-pixel rows squeeze the head's top (skin rows 0-7, two per row) into a
            // slanted strip; each row shifts one pixel, running 0,1,2,3 when left and 4,3,2,1
            // otherwise.
            for (int i = 0; i < 4; i++)
                part(g, skin, left ? i : 4 - i, i, 14, 1, 8, i * 2, 8, 2, 0xFFDDDDDD);
            // A 4-wide, 14-tall side strip on the side away from the head's offset, taken from
            // u=16 or u=0 of the head row.
            part(g, skin, left ? 0 : 14, 3, 4, 14, left ? 16 : 0, 8, 8, 8, 0xFFAAAAAA);
        } else {
            // Flat placeholder torso and legs are drawn until the skin texture has been
            // registered.
            g.fill(2, 17, 14, 24, 0xFF686074); g.fill(2, 24, 7, 27, 0xFF302D36); g.fill(9, 24, 14, 27, 0xFF302D36);
        }
        g.pose().popMatrix();
    }

    /**
     * Blits the source region (u, v, sw x sh) of a 64x64 texture stretched to w x h at (x, y),
     * multiplied by color; for example, the torso maps 8x8 skin pixels onto 11x7.
     */
    private static void part(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int u, int v, int sw, int sh, int color) {
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, v, w, h, sw, sh, 64, 64, color);
    }

    /** Draws a head. Remote textures load off the client thread. */
    public static void draw(GuiGraphicsExtractor g, UUID uuid, String name, boolean gray, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        PlayerInfo player = connection == null ? null : connection.getPlayerInfo(uuid);
        // Grey heads always go through the cache, even for players who are online.
        if (!gray && player != null) {
            // Players on the current server use their live skin.
            PlayerFaceExtractor.extractRenderState(g, player.getSkin(), x, y, size);
            return;
        }
        // computeIfAbsent counts as an access, so this entry moves to the newest end of the LRU
        // order.
        Face f = CACHE.computeIfAbsent(uuid, id -> new Face());
        // At most one load per face: none while one is in flight, none once colour exists, and
        // none before retry has passed.
        if (f.color == null && !f.loading && System.currentTimeMillis() > f.retry) {
            f.loading = true; IO.execute(() -> load(uuid, f));
        }
        Identifier id = gray ? f.gray : f.color;
        // The 8x8 face texture is scaled to size x size; until it exists, the default skin chosen
        // from the UUID is drawn instead.
        if (id != null) g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0F, 0F, size, size, 8, 8, 8, 8);
        else PlayerFaceExtractor.extractRenderState(g, DefaultPlayerSkin.get(uuid), x, y, size);
        // Evicts from the least recently used end down to 256 entries, releasing textures before
        // each removal. The loop stops at the first loading entry, so the cache can stay above 256
        // until that load finishes.
        while (CACHE.size() > 256) {
            var i = CACHE.entrySet().iterator(); var old = i.next();
            // Keep entries whose async texture registration may still complete.
            if (old.getValue().loading) break;
            release(old.getValue()); i.remove();
        }
    }

    /**
     * Returns the body of a 200 response and reads at most max + 1 bytes, so a body exactly max
     * long passes and anything longer throws. Any other status throws, and the stream is closed
     * either way.
     */
    private static byte[] fetch(URI uri, int max) throws Exception {
        HttpResponse<java.io.InputStream> res = Network.HTTP.send(HttpRequest.newBuilder(uri)
                .header("User-Agent", "Velredex-Skins/1").timeout(java.time.Duration.ofSeconds(8)).build(), HttpResponse.BodyHandlers.ofInputStream());
        try (java.io.InputStream in = res.body()) {
            if (res.statusCode() != 200) throw new java.io.IOException("Skin response " + res.statusCode());
            byte[] data = in.readNBytes(max + 1); if (data.length > max) throw new java.io.IOException("Skin size");
            return data;
        }
    }

    /**
     * Runs on the IO pool and takes the SKIN url from the last textures property that has one,
     * then downloads it and precomputes pixel arrays. Any exception, including malformed JSON or a
     * missing field, ends in the catch, which clears loading and blocks retries for 30 seconds.
     */
    private static void load(UUID uuid, Face face) {
        try {
            // The profile endpoint takes the UUID without dashes; the velredex.profiles.url system
            // property can override the base.
            URI profile = URI.create(System.getProperty("velredex.profiles.url", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + uuid.toString().replace("-", ""));
            JsonObject root = JsonParser.parseString(new String(fetch(profile, 32768), StandardCharsets.UTF_8)).getAsJsonObject();
            String textureUrl = null;
            for (JsonElement element : root.getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                if (!property.get("name").getAsString().equals("textures")) continue;
                JsonObject payload = JsonParser.parseString(new String(Base64.getDecoder().decode(property.get("value").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject textures = payload.getAsJsonObject("textures"); if (textures.has("SKIN")) textureUrl = textures.getAsJsonObject("SKIN").get("url").getAsString();
            }
            if (textureUrl == null) throw new java.io.IOException("No skin");
            // Reject hosts that merely contain Mojang's domain as a substring.
            URI textureUri = URI.create(textureUrl);
            String textures = System.getProperty("velredex.textures.url", "https://textures.minecraft.net");
            // Besides the host match, the path must be /texture/ followed only by hex digits.
            if (!URI.create(textures).getHost().equals(textureUri.getHost()) || !textureUri.getPath().matches("/texture/[a-fA-F0-9]+")) throw new java.io.IOException("Skin host");
            // The download URL is rebuilt from the configured base plus the checked path and
            // limited to 1 MiB.
            try (NativeImage skin = NativeImage.read(fetch(URI.create(textures + textureUri.getPath()), 1048576))) {
                // Skins may be a whole multiple of the 64-pixel base width.
                int scale = skin.getWidth() / 64;
                // For a 128x64 skin, scale is 2 and the height 64 equals 32 * 2. Widths below 64
                // or above 512, and heights under half the width, are rejected.
                if (scale < 1 || skin.getWidth() > 512 || skin.getHeight() < 32 * scale) throw new java.io.IOException("Skin size");
                int[] rgb = new int[64], gray = new int[64];
                // Legacy 64x32 skins with a fully opaque hat area have no real
                // overlay, so their hat layer is ignored.
                boolean legacyPixelKey = skin.getHeight() == 32 * scale;
                // Any pixel in the right half of the top 32 scaled rows with alpha under 128
                // clears the flag, and then the hat layer is blended.
                if (legacyPixelKey) for (int y = 0; y < 32 * scale; y++) for (int x = 32 * scale; x < 64 * scale; x++) if ((skin.getPixel(x, y) >>> 24) < 128) legacyPixelKey = false;
                // Blends the hat over the face by the hat's alpha: with alpha 128, base red 200
                // and hat red 100, the result is (200*127 + 100*128)/255 = 149. Sampling at
                // (8+x)*scale reads the top-left pixel of each scaled block.
                for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                    int base = skin.getPixel((8 + x) * scale, (8 + y) * scale);
                    int layer = skin.getPixel((40 + x) * scale, (8 + y) * scale);
                    int alpha = legacyPixelKey ? 0 : (layer >>> 24);
                    int r = (((base >> 16) & 255) * (255 - alpha) + ((layer >> 16) & 255) * alpha) / 255;
                    int gr = (((base >> 8) & 255) * (255 - alpha) + ((layer >> 8) & 255) * alpha) / 255;
                    int b = ((base & 255) * (255 - alpha) + (layer & 255) * alpha) / 255;
                    // The weights sum to 256, and multiplying lum by 65793 (0x010101) copies it
                    // into red, green and blue, so 255 stays white.
                    int lum = (r * 54 + gr * 183 + b * 19) / 256;
                    rgb[y * 8 + x] = 0xFF000000 | (r << 16) | (gr << 8) | b;
                    gray[y * 8 + x] = 0xFF000000 | (lum * 65793);
                }
                // Sample the whole skin down to 64x64; coordinate is x * scale, y * scale.
                int[] sprites = new int[64 * 64];
                // Legacy skins have only 32 base rows, so rows 32-63 stay 0, which is fully
                // transparent.
                for (int y = 0; y < Math.min(64, skin.getHeight() / scale); y++)
                    for (int x = 0; x < 64; x++) sprites[y * 64 + x] = skin.getPixel(x * scale, y * scale);
                // Textures are created on the client thread; if the cache no longer maps uuid to
                // this face, the results are dropped.
                Minecraft.getInstance().execute(() -> { if (CACHE.get(uuid) != face) return;
                    face.color = register(uuid, "color", rgb); face.gray = register(uuid, "gray", gray); face.skin = register(uuid, "skin", sprites); face.loading = false; });
            }
        } catch (Exception ignored) { Minecraft.getInstance().execute(() -> { face.loading = false; face.retry = System.currentTimeMillis() + 30_000L; }); }
    }

    /**
     * Uploads a pixel array as the texture velredex:friend/<uuid>/<kind>; 4096 entries make a
     * 64x64 image and anything else is treated as 8x8. The temporary NativeImage is closed once
     * its pixels are written to the texture.
     */
    private static Identifier register(UUID uuid, String kind, int[] rgb) {
        Identifier id = Identifier.fromNamespaceAndPath("velredex", "friend/" + uuid + "/" + kind);
        int size = rgb.length == 64 * 64 ? 64 : 8;
        try (NativeImage image = new NativeImage(size, size, false)) {
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setPixel(x, y, rgb[y * size + x]);
            DynamicTexture texture = new DynamicTexture("Velredex friend skin", size, size, false);
            com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture.getTexture(), image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        return id;
    }

    /**
     * Frees every texture a face holds; draw calls it just before removing the entry from the
     * cache.
     */
    private static void release(Face face) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        if (face.color != null) tm.release(face.color); if (face.gray != null) tm.release(face.gray); if (face.skin != null) tm.release(face.skin);
    }

    private FriendHeads() {}
}
