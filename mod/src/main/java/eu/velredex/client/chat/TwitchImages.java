/*
 * Turns parsed Twitch chat messages into chat components whose badges and emotes are single marker
 * characters, then paints images over those markers while chat lines are drawn. attach stores a
 * rebuilt display per original component, display hands it back (rebuilding when the emote or
 * badge toggles changed), and sync rewraps chat when the toggles flip. draw scans each wrapped
 * line once for tagged markers, caches their x offsets, and paints either a drawn badge or an
 * emote texture. Emote textures come from a two-thread fetch pool, are finished on the client
 * thread, and live in a 128-entry access-ordered cache with time-based eviction.
 */
package eu.velredex.client.chat;

import com.mojang.blaze3d.platform.NativeImage;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders Twitch emotes and badges in chat. Each image is a U+E400 marker character in the Velredex
 * Twitch font, tagged with an insertion key; the image itself is drawn over the marker's position.
 */
public final class TwitchImages {
    /**
     * Markers carry this font, and draw measures them with the same Font, so each image lands on
     * the space its glyph occupies.
     */
    private static final FontDescription FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("velredex", "twitch"));
    /**
     * Prefix and message are kept so the display can be rebuilt later; flags records the toggle
     * bits in force when it was built.
     */
    private record Entry(Component prefix, TwitchMessage.Message message, Component display, int flags) {}
    /**
     * Weak keys let an entry become collectable once nothing else references the original chat
     * component.
     */
    private static final Map<Component, Entry> DISPLAY = new WeakHashMap<>();
    /**
     * Starts outside the 0..3 range flags() returns, so the first sync call always records the
     * current bits.
     */
    private static int previousFlags = -1;

    /**
     * Bit 0 is emotes and bit 1 is badges, so both enabled gives 3 and badges alone gives 2.
     */
    private static int flags() {
        return (PixoClient.bool("twitch_chat", "emotes") ? 0b01 : 0)
                | (PixoClient.bool("twitch_chat", "badges") ? 0b10 : 0);
    }

    /**
     * Returns early when the bits are unchanged or no Twitch entry exists; otherwise rewrapping
     * makes chat call display() again, which rebuilds stale entries.
     */
    public static void sync() {
        int flags = flags();
        if (flags == previousFlags) {
            return;
        }
        previousFlags = flags;
        if (DISPLAY.isEmpty()) {
            return;
        }
        ChatSystem.rewrap();
        Minecraft.getInstance().gui.getChat().rescaleChat();
    }

    /**
     * Entry count at which admit must evict before adding.
     */
    private static final int CAPACITY = 128;
    /**
     * Upper bound on emote fetches in flight at once.
     */
    private static final int PENDING_LIMIT = 8;
    /**
     * Wait after any fetch attempt, successful or not, before the same emote may be fetched again.
     */
    private static final long RETRY_MS = 60_000;
    /**
     * Entries used within this window are never evicted.
     */
    private static final long RECENT_MS = 5_000;
    /**
     * Largest accepted response body, in bytes.
     */
    private static final int BYTE_LIMIT = 128 * 1024;
    /**
     * Daemon threads, so pending fetches do not keep the JVM running at exit.
     */
    private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Velredex Twitch images");
        t.setDaemon(true);
        return t;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Changed only where emotes are drawn and inside the task handed back through
     * Minecraft.execute.
     */
    private static int pending;
    /**
     * Per-emote state: texture stays null until loaded, retry is the earliest time for another
     * fetch, used is the last access time for eviction, and loading marks a fetch in flight.
     */
    private static final class Image {
        Identifier texture;
        int width;
        int height;
        long retry;
        long used;
        boolean loading;
    }
    /**
     * Access order means iteration starts at the least recently read entry, which is where admit
     * looks for a victim.
     */
    private static final Map<String, Image> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    private record Inline(int x, String key) {}
    /**
     * Marker x offsets per wrapped line object, weakly keyed so dropped lines release their lists.
     */
    private static final Map<FormattedCharSequence, List<Inline>> LINES = new WeakHashMap<>();
    /**
     * Offsets depend on glyph widths, so any change in TextCache.generation() clears LINES.
     */
    private static long fontGeneration = -1;

    public static void attach(Component original, Component prefix, TwitchMessage.Message message) {
        DISPLAY.put(original, build(prefix, message));
    }

    /**
     * Appends prefix, badge markers, the coloured "user: ", then white text cut around emotes. For
     * text "hi Kappa yo" with an emote at 3..8 this yields "hi ", a marker hovering "Kappa", then
     * " yo"; parse sorts the emotes and drops overlapping ones, so cursor only moves forward.
     */
    private static Entry build(Component prefix, TwitchMessage.Message message) {
        MutableComponent display = Component.empty().append(prefix);
        if (PixoClient.bool("twitch_chat", "badges")) {
            for (TwitchMessage.Badge badge : message.badges()) {
                display.append(marker("badge:" + badge.name(), badge.name() + " " + badge.version()));
            }
        }
        display.append(Component.literal(message.user() + ": ").withColor(message.color()));
        int cursor = 0;
        if (PixoClient.bool("twitch_chat", "emotes")) {
            for (TwitchMessage.Emote emote : message.emotes()) {
                display.append(Component.literal(message.text().substring(cursor, emote.start())).withColor(0xFFFFFF));
                display.append(marker("emote:" + emote.id(), message.text().substring(emote.start(), emote.end())));
                cursor = emote.end();
            }
        }
        display.append(Component.literal(message.text().substring(cursor)).withColor(0xFFFFFF));
        return new Entry(prefix, message, display, flags());
    }

    /**
     * The insertion tag carries the image key for draw to find, and the hover shows the name the
     * marker hides.
     */
    private static Component marker(String key, String text) {
        return Component.literal("\ue400").withStyle(Style.EMPTY.withFont(FONT)
                .withInsertion("velredex:twitch:" + key)
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(text))));
    }

    /**
     * Non-Twitch components come back unchanged; a stale Twitch entry is rebuilt and stored again.
     */
    public static Component display(Component original) {
        Entry entry = DISPLAY.get(original);
        if (entry == null) {
            return original;
        }
        if (entry.flags() != flags()) {
            entry = build(entry.prefix(), entry.message());
            DISPLAY.put(original, entry);
        }
        return entry.display();
    }

    public static boolean present() {
        return !DISPLAY.isEmpty();
    }

    public static void clear() {
        DISPLAY.clear();
        LINES.clear();
    }

    /** Draws the emotes and badges of one wrapped chat line. Marker positions are cached per line. */
    public static void draw(GuiGraphicsExtractor g, Font font, FormattedCharSequence line, int alpha) {
        if (DISPLAY.isEmpty()) {
            return;
        }
        long generation = TextCache.generation();
        if (generation != fontGeneration) {
            LINES.clear();
            fontGeneration = generation;
        }
        List<Inline> images = LINES.get(line);
        if (images == null) {
            // A one-element array because the visitor lambda cannot assign a local variable.
            int[] cursorX = {0};
            ArrayList<Inline> found = new ArrayList<>();
            line.accept((index, style, code) -> {
                String tag = style.getInsertion();
                if (code == 0xE400 && tag != null && tag.startsWith("velredex:twitch:")) {
                    // The prefix "velredex:twitch:" is 16 characters, leaving keys such as
                    // "emote:25".
                    found.add(new Inline(cursorX[0], tag.substring(16)));
                }
                // Every code point advances the pen, markers included, so each recorded x is the
                // left edge of its marker.
                cursorX[0] += font.width(FormattedCharSequence.codepoint(code, style));
                return true;
            });
            images = List.copyOf(found);
            // Wholesale clear is how the cache is kept to 2048 lines.
            if (LINES.size() >= 2048) {
                LINES.clear();
            }
            LINES.put(line, images);
        }
        for (Inline image : images) {
            // Both "emote:" and "badge:" are 6 characters long.
            if (image.key().startsWith("emote:")) {
                drawEmote(g, image.key().substring(6), image.x(), alpha);
            } else if (image.key().startsWith("badge:")) {
                badge(g, image.key().substring(6), image.x(), alpha);
            }
        }
    }

    private static void drawEmote(GuiGraphicsExtractor g, String id, int x, int alpha) {
        // The id goes into the request path and the texture name, so only 1 to 100 word characters
        // are allowed.
        if (!id.matches("[A-Za-z0-9_]{1,100}")) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Null means the cache is full and every entry is loading or recently used.
        Image image = admit(id, now);
        if (image == null) {
            placeholder(g, x, alpha);
            return;
        }
        if (image.texture != null) {
            // The whole source image is scaled into a 9x9 cell, tinted only by the line's alpha.
            g.blit(RenderPipelines.GUI_TEXTURED, image.texture, x, 0, 0.0F, 0.0F, 9, 9,
                    image.width, image.height, image.width, image.height, (alpha << 24) | 0xFFFFFF);
            return;
        }
        // A fetch starts only when the feature is on, none is running for this emote, fewer than 8
        // are in flight, and the retry time has passed.
        if (PixoClient.on("twitch_chat") && !image.loading
                && pending < PENDING_LIMIT && System.currentTimeMillis() >= image.retry) {
            Image target = image;
            target.loading = true;
            pending++;
            FETCH.execute(() -> {
                byte[] bytes = null;
                try {
                    HttpRequest request = HttpRequest.newBuilder(
                            URI.create(System.getProperty("velredex.twitch.images.url", "https://static-cdn.jtvnw.net") + "/emoticons/v2/" + id + "/static/dark/1.0"))
                            .timeout(Duration.ofSeconds(10)).GET().build();
                    HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
                    try (InputStream stream = response.body()) {
                        if (response.statusCode() == 200) {
                            // Reading one byte past the limit lets an oversized body show up as a
                            // too-long array.
                            byte[] data = stream.readNBytes(BYTE_LIMIT + 1);
                            if (data.length <= BYTE_LIMIT && png(data)) bytes = data;
                        }
                    }
                } catch (Exception ignored) {}
                byte[] result = bytes;
                // Completion runs on the client thread, where pending, the cache and the texture
                // manager are used; retry is pushed back after every attempt.
                Minecraft.getInstance().execute(() -> {
                    pending--;
                    target.loading = false;
                    target.retry = System.currentTimeMillis() + RETRY_MS;
                    // The result is dropped if the cache now holds a different entry for this id,
                    // or if the body was missing, oversized or failed png.
                    if (CACHE.get(id) != target || result == null) {
                        return;
                    }
                    try {
                        NativeImage pixels = NativeImage.read(result);
                        target.width = pixels.getWidth();
                        target.height = pixels.getHeight();
                        DynamicTexture texture = new DynamicTexture(() -> "Twitch emote", pixels);
                        // Texture paths are built from the lowercased id.
                        Identifier key = Identifier.fromNamespaceAndPath("velredex",
                                "twitch/" + id.toLowerCase(Locale.ROOT));
                        Minecraft.getInstance().getTextureManager().register(key, texture);
                        target.texture = key;
                    } catch (Exception ignored) {}
                });
            });
        }
        placeholder(g, x, alpha);
    }

    /**
     * A hit just refreshes used. When full, the first entry in access order that is neither
     * loading nor used in the last 5 seconds is removed and its texture released; if none
     * qualifies, the new id is refused with null.
     */
    static Image admit(String id, long now) {
        Image image = CACHE.get(id);
        if (image != null) {
            image.used = now;
            return image;
        }
        if (CACHE.size() >= CAPACITY) {
            Iterator<Map.Entry<String, Image>> iterator = CACHE.entrySet().iterator();
            boolean room = false;
            while (iterator.hasNext()) {
                Map.Entry<String, Image> old = iterator.next();
                Image candidate = old.getValue();
                if (candidate.loading || now - candidate.used < RECENT_MS) {
                    continue;
                }
                if (candidate.texture != null) {
                    Minecraft.getInstance().getTextureManager().release(candidate.texture);
                }
                iterator.remove();
                room = true;
                break;
            }
            if (!room) {
                return null;
            }
        }
        image = new Image();
        image.used = now;
        CACHE.put(id, image);
        return image;
    }

    private static void placeholder(GuiGraphicsExtractor g, int x, int alpha) {
        // One-pixel outline shown while an emote is not loaded.
        int color = (alpha << 24) | 0xBBBBBB;
        // Top and bottom rows span columns x+1 to x+7, and the two side fills close rows 2 to 6,
        // forming a 7x7 square outline.
        g.fill(x + 1, 1, x + 8, 2, color);
        g.fill(x + 1, 7, x + 8, 8, color);
        g.fill(x + 1, 2, x + 2, 7, color);
        g.fill(x + 7, 2, x + 8, 7, color);
    }

    /**
     * Needs at least 24 bytes and the signature constant, then reads big-endian width and height
     * at offsets 16 and 20 from the PNG header and accepts 1 to 128 each.
     */
    static boolean png(byte[] bytes) {
        if (bytes.length < 24 || ByteBuffer.wrap(bytes).getLong() != 0x89504e470d0a1a0aL) return false;
        int w = ByteBuffer.wrap(bytes, 16, 4).getInt();
        int h = ByteBuffer.wrap(bytes, 20, 4).getInt();
        return w > 0 && h > 0 && w <= 128 && h <= 128;
    }

    /** Draws a small 8x8 badge icon in the marker's cell. */
    private static void badge(GuiGraphicsExtractor g, String name, int x, int alpha) {
        // Names outside the four listed get the default colour and the single centre dot.
        int alphaBits = alpha << 24;
        int color = switch (name) {
            case "broadcaster" -> 0xE84C54;
            case "moderator" -> 0x38B777;
            case "vip" -> 0xD65BB5;
            case "partner" -> 0xAD77DE;
            default -> 0xA07ED3;
        };
        g.fill(x, 0, x + 8, 8, alphaBits | color);
        int white = (alpha << 24) | 0xFFFFFF;
        if (name.equals("broadcaster")) {
            g.fill(x + 2, 2, x + 5, 6, white);
            g.fill(x + 5, 3, x + 7, 5, white);
        } else if (name.equals("moderator")) {
            // Each step draws a 2x1 block one pixel right and one up, giving a rising diagonal
            // from (x+1, 6) to (x+5, 2).
            for (int step = 0; step < 5; step++) g.fill(x + 1 + step, 6 - step, x + 3 + step, 7 - step, white);
        } else if (name.equals("vip") || name.equals("subscriber") || name.equals("founder")) {
            g.fill(x + 3, 1, x + 5, 7, white);
            g.fill(x + 1, 3, x + 7, 5, white);
        } else if (name.equals("partner")) {
            g.fill(x + 1, 4, x + 3, 6, white);
            g.fill(x + 3, 3, x + 5, 5, white);
            g.fill(x + 5, 1, x + 7, 3, white);
        } else {
            g.fill(x + 3, 3, x + 5, 5, white);
        }
    }

    private TwitchImages() {}
}
