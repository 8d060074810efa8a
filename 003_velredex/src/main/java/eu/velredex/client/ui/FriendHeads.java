/*
 * Draws friend avatars, either as 8x8 faces or as a small body figure, and caches the skin
 * textures for each UUID. draw uses the live connection's player entry when the friend is online
 * and not gray. Otherwise it reads the cache, and it starts one background load per UUID when no
 * color face exists and the retry time has passed. load fetches the session profile, validates the
 * texture URL, blends the hat over the face into color and luminance arrays, and then hands
 * registration back to the client thread. The cache is access-ordered and capped at 256, and
 * evicted faces have their textures released.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1068;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;

/** Avatar lookup for the friends list; failures fall back to the default skin head. */
public final class FriendHeads {
   /**
    * Two daemon threads run skin loads, so at most two downloads proceed at once and they never
    * keep the JVM alive.
    */
   private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "Velredex friend skins"); t.setDaemon(true); return t; });
   /**
    * The holder class delays building the client until fetch first touches it; HTTP/1.1 is pinned
    * and connecting times out after 4 seconds.
    */
   private static final class Network { static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(4)).build(); }
   /**
    * Access order (third argument true) moves an entry to the end on each get or computeIfAbsent,
    * so the iterator's first entry is the least recently used one that eviction removes.
    */
   private static final LinkedHashMap<UUID, Face> CACHE = new LinkedHashMap<>(64, .75f, true);
   /**
    * color and gray hold 8x8 face textures and skin holds a 64x64 copy; loading blocks duplicate
    * submissions, and retry is a millisecond time before which no new load starts.
    */
   private static final class Face { class_2960 color, gray, skin; boolean loading; long retry; }

   /**
    * Translates to (x, y) and draws the head through draw at size 14, offset by 4 when left. If a
    * full skin texture is cached, it then builds a body from skin regions with darker tints on the
    * sides; otherwise it draws flat colored rectangles.
    */
   public static void drop(class_332 g, UUID uuid, String name, int x, int y, boolean left) {
      g.method_51448().pushMatrix(); g.method_51448().translate(x, y);
      Face face = CACHE.get(uuid); draw(g, uuid, name, false, left ? 4 : 0, 3, 14);
      // The cache is read again after draw, because draw can create the entry via computeIfAbsent
      // or evict entries.
      face = CACHE.get(uuid); class_2960 skin = face == null ? null : face.skin;
      if (skin != null) {
         // The torso stretches the 8x8 region at (20,20) into 11x7; both arms sample (44,20) with
         // tints 0xDD and 0xBB so they read as shaded.
         part(g, skin, 2, 17, 11, 7, 20, 20, 8, 8, 0xFFFFFFFF); part(g, skin, 0, 17, 3, 7, 44, 20, 4, 8, 0xFFDDDDDD); part(g, skin, 13, 17, 3, 7, 44, 20, 4, 8, 0xFFBBBBBB);
         part(g, skin, 2, 24, 5, 3, 4, 26, 4, 6, 0xFFFFFFFF); part(g, skin, 8, 24, 5, 3, 4, 26, 4, 6, 0xFFDDDDDD);
         // Four 1-pixel rows each take a 2-pixel band of the region at (8,0), shifting one pixel
         // per row (x = i when left, 4 - i otherwise) so the head top looks slanted.
         for (int i = 0; i < 4; i++) part(g, skin, left ? i : 4-i, i, 14, 1, 8, i * 2, 8, 2, 0xFFDDDDDD);
         // The side panel, 4x14, takes its region from u 16 or 0 and is placed at x 0 or 14, both
         // depending on left.
         part(g, skin, left ? 0 : 14, 3, 4, 14, left ? 16 : 0, 8, 8, 8, 0xFFAAAAAA);
      } else { g.method_25294(2, 17, 14, 24, 0xFF686074); g.method_25294(2, 24, 7, 27, 0xFF302D36); g.method_25294(9, 24, 14, 27, 0xFF302D36); }
      g.method_51448().popMatrix();
   }

   /**
    * Passes 64, 64 as the texture size, so u, v, sw and sh are pixel coordinates in a 64x64 skin.
    */
   private static void part(class_332 g, class_2960 id, int x, int y, int w, int h, int u, int v, int sw, int sh, int color) {
      g.method_25293(class_10799.field_56883, id, x, y, u, v, w, h, sw, sh, 64, 64, color);
   }

   public static void draw(class_332 g, UUID uuid, String name, boolean gray, int x, int y, int size) {
      class_310 mc = class_310.method_1551(); class_634 connection = mc.method_1562();
      class_640 info = connection == null ? null : connection.method_2871(uuid);
      // Online friends who are not drawn gray use the connection's own skin data and never touch
      // the cache.
      if (!gray && info != null) { class_7532.method_52722(g, info.method_52810(), x, y, size); return; }
      Face f = CACHE.computeIfAbsent(uuid, ignored -> new Face());
      // loading is set before submission, so later frames don't queue a second load; after a
      // failure, retry holds off new attempts for 30 seconds.
      if (f.color == null && !f.loading && System.currentTimeMillis() > f.retry) { f.loading = true; IO.execute(() -> load(uuid, f)); }
      class_2960 id = gray ? f.gray : f.color;
      // Until textures arrive, the default skin for the UUID is drawn.
      if (id == null) { class_7532.method_52722(g, class_1068.method_4648(uuid), x, y, size); }
      else g.method_25302(class_10799.field_56883, id, x, y, 0.0F, 0.0F, size, size, 8, 8, 8, 8);
      // Evict least recently used faces, but never one that is still loading
      while (CACHE.size() > 256) { Iterator<Map.Entry<UUID, Face>> first = CACHE.entrySet().iterator(); Map.Entry<UUID, Face> old = first.next(); if (old.getValue().loading) break; release(old.getValue()); first.remove(); }
   }

   /** Fetches at most limit bytes; only a 200 response is accepted. */
   private static byte[] fetch(URI uri, int limit) throws Exception {
      // The body is streamed, so the size limit applies while reading instead of after buffering
      // everything.
      HttpResponse<InputStream> r = Network.HTTP.send(HttpRequest.newBuilder(uri).header("User-Agent", "Velredex-Skins/1").timeout(Duration.ofSeconds(8)).build(), HttpResponse.BodyHandlers.ofInputStream());
      try (InputStream in = r.body()) {
         if (r.statusCode() != 200) throw new IOException("Skin response " + r.statusCode());
         // Reading limit + 1 bytes separates an exact-limit body from an oversize one: with limit
         // 32768, reading 32769 bytes means the body is too large.
         byte[] data = in.readNBytes(limit + 1); if (data.length > limit) throw new IOException("Skin size"); return data;
      }
   }

   private static void load(UUID uuid, Face face) {
      try {
         // The profile URL uses the UUID without hyphens, and the response is capped at 32 KiB.
         JsonObject profile = JsonParser.parseString(new String(fetch(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid.toString().replace("-", "")), 32768), StandardCharsets.UTF_8)).getAsJsonObject();
         String url = null;
         // Only properties named textures are decoded from Base64 JSON; if several carry a SKIN
         // entry, the last one wins.
         for (JsonElement p : profile.getAsJsonArray("properties")) { JsonObject prop = p.getAsJsonObject();
            if (!prop.get("name").getAsString().equals("textures")) continue;
            JsonObject data = JsonParser.parseString(new String(Base64.getDecoder().decode(prop.get("value").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
            if (data.has("SKIN")) url = data.getAsJsonObject("SKIN").get("url").getAsString(); }
         if (url == null) throw new IOException("No skin");
         // The URL is rebuilt as https with only the checked host and hex path, so any other
         // scheme, port or query from the profile is dropped.
         URI uri = URI.create(url); if (!"textures.minecraft.net".equals(uri.getHost()) || !uri.getPath().matches("/texture/[a-fA-F0-9]+")) throw new IOException("Skin host");
         try (class_1011 skin = class_1011.method_49277(fetch(URI.create("https://textures.minecraft.net" + uri.getPath()), 1_048_576))) {
            // unit is the scale factor: width 64 gives 1 and 128 gives 2. Widths under 64 or over
            // 512, and heights below half the width, are rejected.
            int unit = skin.method_4307() / 64; if (unit < 1 || skin.method_4307() > 512 || skin.method_4323() < 32 * unit) throw new IOException("Skin size");
            int[] rgb = new int[64], grey = new int[64]; boolean opaqueLegacyHat = skin.method_4323() == 32 * unit;
            // Legacy 64x32 skins with a fully opaque hat layer ignore the hat
            if (opaqueLegacyHat) for (int py = 0; py < 32 * unit; py++) for (int px = 32 * unit; px < 64 * unit; px++) if ((skin.method_61940(px, py) >>> 24) < 128) opaqueLegacyHat = false;
            // Takes the top-left pixel of each unit block, for the face at (8..15, 8..15) and for
            // the hat at (40..47, 8..15).
            int x, y; for (y = 0; y < 8; y++) for (x = 0; x < 8; x++) {
               int a = skin.method_61940((8 + x) * unit, (8 + y) * unit), b = skin.method_61940((40 + x) * unit, (8 + y) * unit);
               // The hat is blended over the face by its alpha: alpha 128 over face red 200 and
               // hat red 0 gives 200*127/255 = 99. The luminance weights sum to 256, so white
               // stays 255.
               int alpha = opaqueLegacyHat ? 0 : b >>> 24; int r = ((a >> 16 & 255) * (255 - alpha) + (b >> 16 & 255) * alpha) / 255, green = ((a >> 8 & 255) * (255 - alpha) + (b >> 8 & 255) * alpha) / 255, blue = ((a & 255) * (255 - alpha) + (b & 255) * alpha) / 255, lum = (r * 54 + green * 183 + blue * 19) / 256;
               // lum * 0x010101 copies the luminance into all three channels.
               rgb[y * 8 + x] = 0xFF000000 | r << 16 | green << 8 | blue; grey[y * 8 + x] = 0xFF000000 | lum * 0x010101; }
            // For legacy skins only rows 0 to 31 are filled; the rest stay 0, which is fully
            // transparent.
            int[] full = new int[64 * 64]; for (int py = 0; py < Math.min(64, skin.method_4323() / unit); py++) for (int px = 0; px < 64; px++) full[py * 64 + px] = skin.method_61940(px * unit, py * unit);
            // If the entry was evicted or replaced while loading, the results are dropped and
            // nothing is registered.
            class_310.method_1551().execute(() -> { if (CACHE.get(uuid) != face) return; face.color = register(uuid, "color", rgb); face.gray = register(uuid, "gray", grey); face.skin = register(uuid, "skin", full); face.loading = false; }); } }
      catch (Exception ignored) { class_310.method_1551().execute(() -> { face.loading = false; face.retry = System.currentTimeMillis() + 30_000; }); }
   }

   /**
    * Textures are named velredex:friend/<uuid>/<kind>; an array of 4096 pixels makes a 64x64
    * texture, and anything else makes an 8x8 one.
    */
   private static class_2960 register(UUID uuid, String kind, int[] pixels) {
      class_2960 id = class_2960.method_60655("velredex", "friend/" + uuid + "/" + kind);
      int size = pixels.length == 64 * 64 ? 64 : 8; try (class_1011 image = new class_1011(size, size, false)) {
         for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.method_61941(x, y, pixels[y * size + x]);
         class_1043 texture = new class_1043("Velredex friend skin", size, size, false);
         // The image is uploaded before the texture is registered under id; try-with-resources
         // closes the image afterwards.
         RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture.method_68004(), image);
         class_310.method_1551().method_1531().method_4616(id, texture); } return id;
   }

   /**
    * Null ids are skipped, so faces evicted before loading finished release nothing.
    */
   private static void release(Face f) { class_1060 tm = class_310.method_1551().method_1531(); if (f.color != null) tm.method_4615(f.color); if (f.gray != null) tm.method_4615(f.gray); if (f.skin != null) tm.method_4615(f.skin); }
   private FriendHeads() {}
}
