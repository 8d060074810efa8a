/*
 * Applies animated colour and glyph effects to player names inside chat, tab, scoreboard and
 * name-tag text, and supplies the per-player Look those effects come from. accept stores
 * server-sent looks of other players in an immutable map that is swapped whole, while look answers
 * for the local player from its own saved style. decorate rewrites one player's name inside a
 * component, all chains decorate over the local player and every peer, and sequence adapts
 * laid-out lines to that path. Caches are emptied each 50 ms step, so animation advances while
 * repeated draws within a step reuse one component.
 */
package eu.velredex.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public final class NameEffects {
    /**
     * effect is a combined string such as "Rainbow+Fire", which color splits on '+'.
     */
    public record Look(String name, String effect, String subtitle, double scale, boolean background) {}
    /**
     * Replaced whole by accept and clear, never mutated, so a reader sees either the old or the
     * new map; all compares its identity to notice updates.
     */
    private static volatile Map<UUID, Look> peers = Map.of();
    /**
     * Index of the current 50 ms step; a change empties CACHE so colours are recomputed.
     */
    private static long frame;
    private static final Map<Object, Component> CACHE = new HashMap<>();

    /** Whether a rank entitles the effects and the overhead subtitle. */
    public static boolean plus(String rank) {
        return Set.of("pixo+", "owner", "partner", "staff").contains(rank);
    }

    /** True when the signed-in account is eligible to author decorations. */
    public static boolean entitled() {
        return plus(AccountService.state().rank());
    }

    public static void clear() {
        peers = Map.of();
        // The caches are plain maps, so they are emptied through Minecraft's execute queue rather
        // than from the calling thread, while the volatile peers is reset at once.
        Minecraft.getInstance().execute(() -> {
            CACHE.clear();
            ALL_CACHE.clear();
            allPeers = Map.of();
            LINES.clear();
            NORMALIZED.clear();
            PREVIEWS.clear();
        });
    }

    /**
     * Entries whose rank does not qualify or that lack nameEffect are dropped; the rest pass
     * through NameStyle.normalize, so bad effects, long subtitles and out-of-range scales are
     * cleaned like local settings. A missing subtitleBackground counts as true and a missing name
     * as empty, which makes decorate leave that player alone.
     */
    public static void accept(JsonArray players) {
        HashMap<UUID, Look> next = new HashMap<>();
        for (JsonElement e : players) {
            JsonObject p = e.getAsJsonObject();
            if (!plus(p.get("rank").getAsString()) || !p.has("nameEffect")) continue;
            eu.velredex.client.render.NameStyle style = new eu.velredex.client.render.NameStyle();
            style.effect = p.get("nameEffect").getAsString();
            if (p.has("nameEffects")) {
                style.effects = new ArrayList<>(); p.getAsJsonArray("nameEffects").forEach(v -> style.effects.add(v.getAsString()));
            }
            style.subtitle = p.has("subtitle") ? p.get("subtitle").getAsString() : "";
            if (p.has("subtitleScale")) style.scale = p.get("subtitleScale").getAsDouble();
            style.background = !p.has("subtitleBackground") || p.get("subtitleBackground").getAsBoolean();
            style.normalize();
            next.put(UUID.fromString(p.get("uuid").getAsString()), new Look(p.has("name") ? p.get("name").getAsString() : "", style.combined(), style.subtitle, style.scale, style.background));
        }
        // Published in one write so a half-built map is never seen; a repeated uuid keeps its last
        // entry.
        peers = Map.copyOf(next);
    }

    public static Look look(UUID player) {
        Minecraft mc = Minecraft.getInstance();
        // The local player is matched by session profile id or in-world entity id and answered
        // from the local config, so server data about oneself is ignored; null means no
        // decoration.
        if (player.equals(mc.getUser().getProfileId()) || mc.player != null && player.equals(mc.player.getUUID())) {
            if (!entitled()) return null;
            eu.velredex.client.render.NameStyle s = PixoClient.config().profile().nameStyle;
            return new Look(mc.getUser().getName(), s.combined(), s.subtitle, s.scale, s.background);
        }
        return peers.get(player);
    }

    /** Whether a context has been enabled via the style. */
    private static boolean enabled(String context) {
        eu.velredex.client.render.NameStyle s = PixoClient.config().profile().nameStyle;
        return switch (context) {
            case "nametag" -> s.nametag;
            case "tab" -> s.tab;
            case "chat" -> s.chat;
            default -> s.scoreboard;
        };
    }

    private record Key(Component text, String context, UUID player, Look look) {}

    /** Animate only the exact player-name substring inside an already rendered chat/scoreboard line. */
    public static Component decorate(Component text, String context, UUID player) {
        if (text == null || !enabled(context)) return text;
        Look look = look(player);
        if (look == null || look.effect().equals("None") || look.name().isEmpty()) return text;
        // nanoTime over 50,000,000 gives 50 ms steps: 0.12 s and 0.14 s both map to step 2 and
        // share cached results.
        long next = System.nanoTime() / 50_000_000L;
        if (next != frame) { frame = next; CACHE.clear(); }
        if (CACHE.size() > 256) CACHE.clear();
        // The look is in the key so a style change within the same step is not served stale.
        Key key = new Key(text, context, player, look);
        Component cached = CACHE.get(key);
        if (cached != null) return cached;
        // Matching runs on normalized text so a name preceded by a legacy colour code still lines
        // up with the plain string.
        Component visible = normalized(text);
        String plain = visible.getString();
        int at = index(plain, look.name());
        // In chat only the sender position counts, leaving mentions in the message body plain;
        // misses cache the original object, which lets sequence detect no change by identity.
        if (at < 0 || (context.equals("chat") && !sender(plain, look.name(), at))) { CACHE.put(key, text); return text; }
        int begin = at, end = at + look.name().length();
        // Offsets are UTF-16 units like those of plain, and cursor advances by charCount to stay
        // in step; it is an array because the lambda cannot assign a local.
        int[] cursor = {0};
        MutableComponent result = Component.empty();
        visible.visit((style, part) -> {
            for (int offset = 0; offset < part.length();) {
                int cp = part.codePointAt(offset), count = Character.charCount(cp);
                // Each name character gets an index from 0 so the effect varies along the name;
                // frame * 0.05 turns the 50 ms step back into seconds.
                Style st = cursor[0] >= begin && cursor[0] < end ? effectStyle(style, look.effect(), cursor[0] - begin, frame * 0.05) : style;
                result.append(Component.literal(new String(Character.toChars(cp))).withStyle(st));
                offset += count; cursor[0] += count;
            }
            return Optional.empty();
        }, Style.EMPTY);
        CACHE.put(key, result);
        return result;
    }

    /** Whether the name found near the start of a chat line is the message's sender. */
    static boolean sender(String plain, String name, int at) {
        // at <= 96 limits matches to near the line start; the vanilla "<name> " prefix is accepted
        // directly, other layouts defer to ChatSenderName.find with an exact-match predicate.
        return at <= 96 && (plain.startsWith("<" + name + "> ") || name.equals(ChatSenderName.find(plain, name::equals)));
    }

    /** Turns legacy section-sign formatting codes into styles so the plain text matches what is shown. */
    private static Component normalized(Component text) {
        // Text without a section sign is returned as is, skipping the rebuild and the cache.
        if (text.getString().indexOf('\u00A7') < 0) return text;
        Component cached = NORMALIZED.get(text);
        if (cached != null) return cached;
        MutableComponent result = Component.empty();
        // iterateFormatted folds the codes into the running style and drops the code characters,
        // leaving one literal per shown code point.
        StringDecomposer.iterateFormatted(text, Style.EMPTY, (i, style, cp) -> {
            result.append(Component.literal(new String(Character.toChars(cp))).withStyle(style));
            return true;
        });
        if (NORMALIZED.size() > 256) NORMALIZED.clear();
        NORMALIZED.put(text, result);
        return result;
    }

    /**
     * Returns the first hit with no letter, digit or underscore on either side, or -1. For "Bobby
     * Bob" and "Bob", 0 is rejected because 'b' follows, the search resumes at 3, and 6 is
     * returned.
     */
    public static int index(String text, String name) {
        for (int start = 0; start < text.length();) {
            int at = text.indexOf(name, start);
            if (at < 0) return -1;
            int end = at + name.length();
            if ((at == 0 || !word(text.charAt(at - 1))) && (end == text.length() || !word(text.charAt(end)))) return at;
            start = end;
        }
        return -1;
    }

    /**
     * Only ASCII letters, digits and underscore count, so accents or punctuation beside a name
     * still form a boundary.
     */
    private static boolean word(char c) { return c == '_' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'; }

    /**
     * self is in the key because the local look comes from config and can change without peers
     * being replaced.
     */
    private record AllKey(Component text, String context, UUID player, Look self) {}
    private static final Map<AllKey, Component> ALL_CACHE = new HashMap<>();
    /**
     * The peers map behind the current ALL_CACHE contents; another identity means accept or clear
     * ran.
     */
    private static Map<UUID, Look> allPeers = Map.of();
    private static long allFrame;
    /** Components rebuilt from rendered lines, keyed by the line. */
    private static final Map<FormattedCharSequence, Component> LINES = new java.util.WeakHashMap<>();
    private static final Map<Component, Component> NORMALIZED = new java.util.WeakHashMap<>();
    private static final Map<String, Component> PREVIEWS = new HashMap<>();
    private static long previewFrame;

    /**
     * Decorates the local player first, then each peer except the local one, feeding each result
     * into the next call; peers is read once so a concurrent accept cannot change it mid-loop.
     */
    public static Component all(Component text, String context) {
        if (text == null || !enabled(context)) return text;
        UUID player = Minecraft.getInstance().getUser().getProfileId();
        Map<UUID, Look> snapshot = peers;
        Look self = look(player);
        if (self == null && snapshot.isEmpty()) return text;
        long next = System.nanoTime() / 50_000_000L;
        // Also cleared when peers was replaced, since peer looks are not part of AllKey.
        if (next != allFrame || snapshot != allPeers) { allFrame = next; allPeers = snapshot; ALL_CACHE.clear(); }
        AllKey key = new AllKey(text, context, player, self);
        Component cached = ALL_CACHE.get(key);
        if (cached != null) return cached;
        Component result = decorate(text, context, player);
        for (Map.Entry<UUID, Look> entry : snapshot.entrySet()) if (!entry.getKey().equals(player)) result = decorate(result, context, entry.getKey());
        if (ALL_CACHE.size() >= 256) ALL_CACHE.clear();
        ALL_CACHE.put(key, result);
        return result;
    }

    public static FormattedCharSequence sequence(FormattedCharSequence text, String context) {
        // Returns early when the context is off, or when the account is not entitled and no peers
        // are known.
        if (!enabled(context) || !entitled() && peers.isEmpty()) return text;
        Component component = LINES.get(text);
        if (component == null) {
            MutableComponent built = Component.empty();
            text.accept((index, style, cp) -> { built.append(Component.literal(new String(Character.toChars(cp))).withStyle(style)); return true; });
            component = built;
            if (LINES.size() > 512) LINES.clear();
            LINES.put(text, component);
        }
        Component decorated = all(component, context);
        // The same component back means nothing matched, so the original sequence is kept.
        if (decorated == component) return text;
        FormattedCharSequence result = decorated.getVisualOrderText();
        UUID sender = ChatHeads.head(text);
        // The rebuilt sequence is a new object, so the chat head sender found for the original is
        // attached to it.
        if (sender != null) ChatHeads.attach(result, sender);
        return result;
    }

    private static Style effectStyle(Style style, String effect, int index, double time) {
        int mask = NameEffectGlyph.mask(effect);
        // A zero mask keeps the style; otherwise colour and font are both replaced, the font
        // chosen from mask and character index.
        return mask == 0 ? style : style.withColor(color(effect, index, time)).withFont(NameEffectGlyph.font(mask, index));
    }

    /**
     * Unlike decorate, time comes straight from nanoTime in seconds and each UTF-16 unit is styled
     * separately; results live one 50 ms step and are stored only while under 128 entries.
     */
    public static Component preview(String name, String effect) {
        long tick = System.nanoTime() / 50_000_000L;
        if (tick != previewFrame) { previewFrame = tick; PREVIEWS.clear(); }
        String key = name + "\n" + effect;
        Component old = PREVIEWS.get(key);
        if (old != null) return old;
        MutableComponent c = Component.empty();
        double time = System.nanoTime() / 1_000_000_000.0;
        for (int i = 0; i < name.length(); i++) c.append(Component.literal(name.substring(i, i + 1)).withStyle(effectStyle(Style.EMPTY, effect, i, time)));
        if (PREVIEWS.size() < 128) PREVIEWS.put(key, c);
        return c;
    }

    /**
     * Averages the RGB of each recognised part of a '+'-joined effect, skipping parts that yield
     * -1 and falling back to white 0xFFFFFF. For "Gradient+Shaking" at index 0 only Gradient
     * counts, giving 0xB37CFF.
     */
    public static int color(String effect, int i, double time) {
        int r = 0, g = 0, b = 0, count = 0;
        for (String e : effect.split("\\+")) {
            int value = singleColor(e, i, time);
            if (value >= 0) { r += value >> 16 & 255; g += value >> 8 & 255; b += value & 255; count++; }
        }
        return count == 0 ? 0xFFFFFF : (r / count << 16) | (g / count << 8) | b / count;
    }
    private static int singleColor(String effect, int i, double time) {
        // A sine wave in [0, 1] whose phase shifts 0.48 radians per character, so brightness
        // travels along the name.
        float t = (float)(0.5 + 0.5 * Math.sin(time * 2.8 - i * 0.48));
        return switch (effect) {
            // Hue advances with time and 0.06 per character, wrapping at 1; the mask drops the
            // alpha byte.
            case "Rainbow" -> java.awt.Color.HSBtoRGB((float)((time * 0.12 + i * 0.06) % 1.0), 0.65f, 1f) & 0xFFFFFF;
            // Ignores time and repeats every 16 characters: index 15 reaches the second colour, 16
            // starts over.
            case "Gradient" -> mix(0xB37CFF, 0x64E5D5, i % 16 / 15f);
            case "Metallic" -> mix(0x686C7A, 0xF5F7FF, (float)Math.pow(t, 2));
            case "Iterating" -> mix(0xA287CB, 0xFFFFFF, (float)Math.pow(t, 12));
            case "Golden" -> mix(0xED8B19, 0xFFF1A0, t);
            case "Shimmer" -> mix(0x9C66ED, 0xFFFFFF, (float)Math.pow(t, 5));
            case "Fire" -> mix(0xFF542E, 0xFFE685, t);
            // No character index here, so the whole name pulses together.
            case "Pulse" -> mix(0x8055AD, 0xE9CFFF, (float)(0.5 + 0.5 * Math.sin(time * 2.5)));
            case "Aurora" -> mix(0xAD72FF, 0x79E8D6, t);
            default -> -1;
        };
    }
    /**
     * Linear per-channel blend, truncated: t = 0 gives a, t = 1 gives b.
     */
    private static int mix(int a, int b, float t) { return (int)((a>>16&255)*(1-t)+(b>>16&255)*t)<<16 | (int)((a>>8&255)*(1-t)+(b>>8&255)*t)<<8 | (int)((a&255)*(1-t)+(b&255)*t); }
    private NameEffects() {}
}
