/*
 * Draws Twitch emotes and badges inline in chat lines. attach() stores, for each chat text, an
 * alternate display in which every emote or badge is one glyph in a custom font, tagged with a
 * "velredex:twitch:" string via method_10975. display() hands out that alternate and rebuilds it
 * when the emote or badge settings change. draw() scans each rendered line for the tagged glyphs,
 * caches their x offsets, and paints emote textures or drawn badges over them. Emote PNGs are
 * downloaded on two daemon threads, limited to 128×128 pixels and 128 KiB, and registered as
 * textures through method_1551().execute.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.TextCache;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

public final class TwitchImages {
    private static final class_11719 FONT = new class_11719.class_11721(class_2960.method_60655("velredex", "twitch"));
    /**
     * flags holds the setting bits the display was built with: 1 for emotes, 2 for badges.
     */
    private record Entry(class_2561 prefix, TwitchMessage.Message message, class_2561 display, int flags) {}
    /**
     * Weak keys let entries vanish once their chat text is no longer referenced.
     */
    private static final Map<class_2561, Entry> DISPLAY = new WeakHashMap<>();
    private static int previousFlags = -1;

    private static int flags() { return (PixoClient.bool("twitch_chat", "emotes") ? 1 : 0) | (PixoClient.bool("twitch_chat", "badges") ? 2 : 0); }

    public static void sync() {
        // Acts only when the setting bits change, and only if any Twitch lines exist. It then
        // rewraps and calls method_1817 so the lines pick up rebuilt displays.
        int flags = flags(); if (flags == previousFlags) return; previousFlags = flags; if (DISPLAY.isEmpty()) return;
        ChatSystem.rewrap(); class_310.method_1551().field_1705.method_1743().method_1817();
    }

    /**
     * Access-ordered, so iteration in admit() starts at the least recently used entry.
     */
    private static final Map<String, Image> CACHE = new LinkedHashMap<>(32, .75f, true);
    private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "Velredex Twitch images"); t.setDaemon(true); return t; });
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static final class Image { class_2960 texture; int width, height; long retry, used; boolean loading; }
    /**
     * Number of downloads in flight: drawEmote increments it and the posted callback decrements
     * it. No new download starts while 8 are running.
     */
    private static int pending;
    private record Inline(int x, String key) {}
    /**
     * Caches emote and badge offsets for each rendered line. It is cleared on a font generation
     * change or when it reaches 2048 entries.
     */
    private static final Map<class_5481, List<Inline>> LINES = new WeakHashMap<>();
    private static long fontGeneration = -1;

    public static void attach(class_2561 original, class_2561 prefix, TwitchMessage.Message message) { DISPLAY.put(original, build(prefix, message)); }
    private static Entry build(class_2561 prefix, TwitchMessage.Message message) {
        class_5250 display = class_2561.method_43473().method_10852(prefix);
        if (PixoClient.bool("twitch_chat", "badges")) for (var badge : message.badges())
            display.method_10852(marker("badge:" + badge.name(), badge.name() + " " + badge.version()));
        display.method_10852(class_2561.method_43470(message.user() + ": ").method_54663(message.color()));
        int cursor = 0;
        // Emotes must come in ascending, non-overlapping order, or substring throws. For example,
        // emotes at [0,4) and [10,14) in 20 characters give: empty text, glyph, 4–10 text, glyph,
        // then 14–20 text.
        if (PixoClient.bool("twitch_chat", "emotes")) for (var emote : message.emotes()) {
            display.method_10852(class_2561.method_43470(message.text().substring(cursor, emote.start())).method_54663(0xFFFFFF));
            display.method_10852(marker("emote:" + emote.id(), message.text().substring(emote.start(), emote.end())));
            cursor = emote.end();
        }
        display.method_10852(class_2561.method_43470(message.text().substring(cursor)).method_54663(0xFFFFFF));
        return new Entry(prefix, message, display, flags());
    }
    // Private-use glyph in the custom font; draw() paints the image over it, the hover shows the original text
    private static class_2561 marker(String key, String text) {
        // The 16-character prefix "velredex:twitch:" matches substring(16) in draw().
        return class_2561.method_43470("\uE400").method_27696(class_2583.field_24360.method_27704(FONT).method_10975("velredex:twitch:" + key).method_10949(new class_2568.class_10613(class_2561.method_43470(text))));
    }
    public static class_2561 display(class_2561 original) {
        Entry e = DISPLAY.get(original); if (e == null) return original;
        // Rebuilds lazily and replaces the stored entry when the settings have changed since it
        // was built.
        if (e.flags() != flags()) DISPLAY.put(original, e = build(e.prefix(), e.message()));
        return e.display();
    }
    public static boolean present() { return !DISPLAY.isEmpty(); }
    public static void clear() { DISPLAY.clear(); LINES.clear(); }
    public static void draw(class_332 g, class_327 font, class_5481 line, int alpha) {
        if (DISPLAY.isEmpty()) return;
        long generation = TextCache.generation();
        // Offsets depend on glyph widths, so the cached lines are dropped whenever
        // TextCache.generation changes.
        if (generation != fontGeneration) { LINES.clear(); fontGeneration = generation; }
        List<Inline> images = LINES.get(line);
        if (images == null) {
            int[] x = {0}; ArrayList<Inline> found = new ArrayList<>();
            // Sums each code point's width from font.method_30880. A tagged 0xE400 glyph is
            // recorded at the running x, so if the text before it measures 12, it lands at x=12.
            line.accept((i, style, code) -> { String tag = style.method_10955(); if (code == 0xE400 && tag != null && tag.startsWith("velredex:twitch:")) found.add(new Inline(x[0], tag.substring(16))); x[0] += font.method_30880(class_5481.method_30741(code, style)); return true; });
            images = List.copyOf(found); if (LINES.size() >= 2048) LINES.clear(); LINES.put(line, images);
        }
        for (Inline image : images) {
            if (image.key().startsWith("emote:")) drawEmote(g, image.key().substring(6), image.x(), alpha);
            else if (image.key().startsWith("badge:")) badge(g, image.key().substring(6), image.x(), alpha);
        }
    }
    private static void drawEmote(class_332 g, String id, int x, int alpha) {
        // Only ids of 1–100 letters, digits or underscores reach the URL and the texture path.
        if (!id.matches("[A-Za-z0-9_]{1,100}")) return;
        // A null from admit means the cache is full and nothing can be evicted, so only the
        // placeholder is drawn.
        Image image = admit(id, System.currentTimeMillis()); if (image == null) { placeholder(g, x, alpha); return; }
        // Scales the whole image into a 9×9 cell at x, with alpha in the top byte of the tint.
        if (image.texture != null) { g.method_25293(class_10799.field_56883, image.texture, x, 0, 0.0F, 0.0F, 9, 9, image.width, image.height, image.width, image.height, alpha << 24 | 0xFFFFFF); return; }
        if (PixoClient.on("twitch_chat") && !image.loading && pending < 8 && System.currentTimeMillis() >= image.retry) {
            Image target = image; target.loading = true; pending++;
            FETCH.execute(() -> {
                byte[] bytes = null;
                try {
                    HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(URI.create("https://static-cdn.jtvnw.net/emoticons/v2/" + id + "/static/dark/1.0")).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                    // Reads one byte past 128 KiB, so an oversized body shows up as too long and
                    // is rejected.
                    try (InputStream stream = response.body()) { if (response.statusCode() == 200) { byte[] data = stream.readNBytes(128 * 1024 + 1); if (data.length <= 128 * 1024 && png(data)) bytes = data; } }
                }
                catch (Exception ignored) {}
                // Runs on the main thread. The retry time is set 60 s ahead whatever the outcome,
                // and a result whose cache entry was evicted or replaced meanwhile is discarded.
                byte[] result = bytes; class_310.method_1551().execute(() -> { pending--; target.loading = false; target.retry = System.currentTimeMillis() + 60_000; if (CACHE.get(id) != target || result == null) return;
                    // If decoding or registration throws, texture stays null and the placeholder
                    // keeps being drawn.
                    try { class_1011 pixels = class_1011.method_49277(result); target.width = pixels.method_4307(); target.height = pixels.method_4323(); class_1043 texture = new class_1043(() -> "Twitch emote", pixels); class_2960 key = class_2960.method_60655("velredex", "twitch/" + id.toLowerCase(Locale.ROOT)); class_310.method_1551().method_1531().method_4616(key, texture); target.texture = key; } catch (Exception ignored) {}
                });
            });
        }
        placeholder(g, x, alpha);
    }
    /**
     * A cache hit refreshes used. At 128 entries, the least recently used entry that is not
     * loading and has been idle for 5 seconds is removed, and its texture is released via
     * method_4615. If no entry qualifies, null is returned and nothing is added.
     */
    static Image admit(String id, long now) { Image image = CACHE.get(id); if (image != null) { image.used = now; return image; } if (CACHE.size() >= 128) { Iterator<Map.Entry<String, Image>> it = CACHE.entrySet().iterator(); boolean removed = false; while (it.hasNext()) { var old = it.next(); Image candidate = old.getValue(); if (candidate.loading || now - candidate.used < 5_000L) continue; if (candidate.texture != null) class_310.method_1551().method_1531().method_4615(candidate.texture); it.remove(); removed = true; break; } if (!removed) return null; } image = new Image(); image.used = now; CACHE.put(id, image); return image; }
    /**
     * Outlines a 7×7 square from (x+1,1) to (x+8,8), one pixel thick.
     */
    private static void placeholder(class_332 g, int x, int alpha) { int c = alpha << 24 | 0xBBBBBB; g.method_25294(x + 1, 1, x + 8, 2, c); g.method_25294(x + 1, 7, x + 8, 8, c); g.method_25294(x + 1, 2, x + 2, 7, c); g.method_25294(x + 7, 2, x + 8, 7, c); }
    // PNG signature, then the IHDR width and height at offsets 16 and 20
    static boolean png(byte[] bytes) { if (bytes.length < 24 || ByteBuffer.wrap(bytes).getLong() != 0x89504E470D0A1A0AL) return false; var b = ByteBuffer.wrap(bytes); int width = b.getInt(16), height = b.getInt(20); return width > 0 && height > 0 && width <= 128 && height <= 128; }
    private static void	badge(class_332 g, String name, int x, int alpha) {
        // Fills an 8×8 square coloured by name, with a fallback colour for unlisted names. It then
        // adds a white shape: a five-step diagonal for moderator, a plus for vip, subscriber and
        // founder, and a centre dot for other names.
        int base=alpha<<24; int color = switch(name){case"broadcaster"->0xE84C54;case"moderator"->0x38B777;case"vip"->0xD65BB5;case"partner"->0xAD77DE;default->0xA07ED3;}; color|=base; g.method_25294(x,0,x+8,8,color); int w=alpha<<24|0xFFFFFF;
        if(name.equals("broadcaster")){g.method_25294(x+2,2,x+5,6,w);g.method_25294(x+5,3,x+7,5,w);} else if(name.equals("moderator")){ for(int i=0;i<5;i++) g.method_25294(x+1+i,6-i,x+3+i,7-i,w);} else if(name.equals("vip")||name.equals("subscriber")||name.equals("founder")){g.method_25294(x+3,1,x+5,7,w);g.method_25294(x+1,3,x+7,5,w);} else if(name.equals("partner")){g.method_25294(x+1,4,x+3,6,w);g.method_25294(x+3,3,x+5,5,w);g.method_25294(x+5,1,x+7,3,w);} else g.method_25294(x+3,3,x+5,5,w);
    }
    private TwitchImages() {}
}
