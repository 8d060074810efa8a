/*
 * Decides which players get an animated name style, then rewrites text so each character of their
 * name carries a per-character colour and an effect font from NameEffectGlyph. Peer looks arrive
 * through accept as an immutable map swapped into a volatile field; the local player's look comes
 * from its own config when its rank allows. decorate restyles one player's name in a component and
 * all chains it over the local player and every peer. sequence adapts all to class_5481 lines and
 * keeps their chat heads. Results are cached per 50 ms frame, and clear empties every cache on the
 * client thread.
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

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5223;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/** Animated player name styles for nametags, tab list, chat and scoreboard. */
public final class NameEffects {
	public record Look(String name, String effect, String subtitle, double scale, boolean background) {}

	/**
	 * The map is replaced whole rather than mutated, so readers take a consistent snapshot and
	 * all() can spot a change by reference.
	 */
	private static volatile Map<UUID, Look> peers = Map.of();
	private static long frame;
	private static final Map<Object, class_2561> CACHE = new HashMap<>();
	/**
	 * Only these four exact rank strings unlock styles, and the match is case-sensitive.
	 */
	public static boolean plus(String rank) { return Set.of("pixo+", "owner", "partner", "staff").contains(rank); }
	public static boolean entitled() { return plus(AccountService.state().rank()); }
	public static void clear() {
		peers = Map.of();
		// peers resets at once, while the caches are cleared inside execute so that work runs on
		// the client thread.
		class_310.method_1551().execute(() -> { CACHE.clear(); ALL_CACHE.clear(); allPeers = Map.of(); LINES.clear(); NORMALIZED.clear(); PREVIEWS.clear(); });
	}
	public static void accept(JsonArray rows) {
		Map<UUID, Look> next = new HashMap<>();
		for (JsonElement row : rows) {
			JsonObject entry = row.getAsJsonObject();
			// Rows with another rank or without nameEffect are skipped. A missing subtitle becomes
			// empty and a missing subtitleBackground means true. A missing name becomes empty,
			// which decorate treats as nothing to style.
			if (!plus(entry.get("rank").getAsString()) || !entry.has("nameEffect")) continue;
			var style = new NameStyle();
			style.effect = entry.get("nameEffect").getAsString();
			if (entry.has("nameEffects")) {
				style.effects = new ArrayList<>();
				entry.getAsJsonArray("nameEffects").forEach(effect -> style.effects.add(effect.getAsString()));
			}
			style.subtitle = entry.has("subtitle") ? entry.get("subtitle").getAsString() : "";
			if (entry.has("subtitleScale")) style.scale = entry.get("subtitleScale").getAsDouble();
			style.background = !entry.has("subtitleBackground") || entry.get("subtitleBackground").getAsBoolean();
			style.normalize();
			next.put(UUID.fromString(entry.get("uuid").getAsString()), new Look(entry.has("name") ? entry.get("name").getAsString() : "",
				style.combined(), style.subtitle, style.scale, style.background));
		}
		peers = Map.copyOf(next);
	}
	public static Look look(UUID player) {
		var minecraft = class_310.method_1551();
		// The local player matches by session UUID or by its entity's UUID. Its look is never read
		// from peers, and it gets null when not entitled.
		if (player.equals(minecraft.method_1548().method_44717()) || minecraft.field_1724 != null && player.equals(minecraft.field_1724.method_5667())) {
			if (!entitled()) return null;
			var style = PixoClient.config().profile().nameStyle;
			return new Look(minecraft.method_1548().method_1676(), style.combined(), style.subtitle, style.scale, style.background);
		}
		return peers.get(player);
	}
	private static boolean enabled(String surface) {
		var style = PixoClient.config().profile().nameStyle;
		return switch (surface) {
			case "nametag" -> style.nametag;
			case "tab" -> style.tab;
			case "chat" -> style.chat;
			// Any surface other than the three named ones uses the scoreboard toggle.
			default -> style.scoreboard;
		};
	}

	/**
	 * Look is part of the key, so a changed style misses the cache.
	 */
	private record Key(class_2561 text, String surface, UUID player, Look look) {}
	public static class_2561 decorate(class_2561 text, String surface, UUID player) {
		if (text == null || !enabled(surface)) return text;
		Look look = look(player);
		if (look == null || look.effect().equals("None") || look.name().isEmpty()) return text;
		// Time is bucketed into 50 ms frames and the cache restarts each frame; frame 200 gives an
		// effect time of 200 × 0.05 = 10 s.
		long next = System.nanoTime() / 50_000_000;
		if (next != frame) { frame = next; CACHE.clear(); }
		if (CACHE.size() > 256) CACHE.clear();
		var key = new Key(text, surface, player, look);
		var cached = CACHE.get(key);
		if (cached != null) return cached;
		var visible = normalized(text);
		var plain = visible.getString();
		int at = index(plain, look.name());
		// Misses are cached as the original text, and in chat the name must also be the sender.
		if (at < 0 || surface.equals("chat") && !sender(plain, look.name(), at)) { CACHE.put(key, text); return text; }
		int begin = at, end = at + look.name().length();
		int[] cursor = {0};
		class_5250 result = class_2561.method_43473();
		visible.method_27658((style, value) -> {
			// cursor counts UTF-16 units, the same units as the indices from getString(), so a
			// code point outside the BMP advances it by 2 and stays aligned with begin and end.
			for (int offset = 0, code; offset < value.length(); offset += Character.charCount(code), cursor[0] += Character.charCount(code)) {
				code = value.codePointAt(offset);
				int index = cursor[0];
				var local = index >= begin && index < end ? effectStyle(style, look.effect(), index - begin, frame * 0.05) : style;
				result.method_10852(class_2561.method_43470(new String(Character.toChars(code))).method_27696(local));
			}
			return Optional.empty();
		}, class_2583.field_24360);
		CACHE.put(key, result);
		return result;
	}
	static boolean sender(String plain, String name, int at) {
		// A match more than 96 characters in is rejected; otherwise it counts when the line starts
		// with "<name> " or ChatSenderName.find reports this exact name.
		return at <= 96 && (plain.startsWith("<" + name + "> ") || name.equals(ChatSenderName.find(plain, name::equals)));
	}
	private static class_2561 normalized(class_2561 text) {
		// Lines without '§' are used as they are; others are rebuilt through
		// class_5223.method_27476 into one component per code point, cached weakly by source text.
		if (text.getString().indexOf('§') < 0) return text;
		var cached = NORMALIZED.get(text);
		if (cached != null) return cached;
		class_5250 result = class_2561.method_43473();
		class_5223.method_27476(text, class_2583.field_24360, (index, style, code) -> {
			result.method_10852(class_2561.method_43470(new String(Character.toChars(code))).method_27696(style));
			return true;
		});
		if (NORMALIZED.size() > 256) NORMALIZED.clear();
		NORMALIZED.put(text, result);
		return result;
	}
	/**
	 * Returns the first whole-word match. For "xSteve Steve" with name "Steve", it skips the hit
	 * at 1 because 'x' precedes it, resumes at 6 and returns 7, since the text ends right after.
	 */
	public static int index(String text, String name) {
		for (int start = 0; start < text.length(); ) {
			int at = text.indexOf(name, start);
			if (at < 0) return -1;
			int end = at + name.length();
			if ((at == 0 || !word(text.charAt(at - 1))) && (end == text.length() || !word(text.charAt(end)))) return at;
			start = end;
		}
		return -1;
	}
	/**
	 * Only ASCII letters, digits and underscore count as word characters.
	 */
	private static boolean word(char value) { return value == '_' || value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z' || value >= '0' && value <= '9'; }
	private record AllKey(class_2561 text, String surface, UUID player, Look self) {}
	private static final Map<AllKey, class_2561> ALL_CACHE = new HashMap<>();
	private static Map<UUID, Look> allPeers = Map.of();
	private static long allFrame;
	private static final Map<class_5481, class_2561> LINES = new WeakHashMap<>();
	private static final Map<class_2561, class_2561> NORMALIZED = new WeakHashMap<>();
	private static final Map<String, class_2561> PREVIEWS = new HashMap<>();
	private static long previewFrame;
	/** Decorates the local player's and every peer's name, caching whole lines per frame. */
	public static class_2561 all(class_2561 text, String surface) {
		if (text == null || !enabled(surface)) return text;
		UUID self = class_310.method_1551().method_1548().method_44717();
		var snapshot = peers;
		var selfLook = look(self);
		if (selfLook == null && snapshot.isEmpty()) return text;
		long next = System.nanoTime() / 50_000_000;
		// The cache also restarts when accept swaps in a new peers map, detected by reference.
		if (next != allFrame || snapshot != allPeers) {
			allFrame = next;
			allPeers = snapshot;
			ALL_CACHE.clear();
		}
		var key = new AllKey(text, surface, self, selfLook);
		var cached = ALL_CACHE.get(key);
		if (cached != null) return cached;
		// The local player is styled first, then each peer in turn on the already styled result;
		// the local UUID is skipped among peers.
		class_2561 result = decorate(text, surface, self);
		for (var peer : snapshot.entrySet())
			if (!peer.getKey().equals(self)) result = decorate(result, surface, peer.getKey());
		if (ALL_CACHE.size() >= 256) ALL_CACHE.clear();
		ALL_CACHE.put(key, result);
		return result;
	}

	/** Decorates a code-point sequence; returns the original sequence when nothing changes. */
	public static class_5481 sequence(class_5481 text, String surface) {
		// Nothing is done when the surface is off, or when the local player is not entitled and no
		// peer has a style.
		if (!enabled(surface) || !entitled() && peers.isEmpty()) return text;
		var component = LINES.get(text);
		if (component == null) {
			class_5250 builder = class_2561.method_43473();
			text.accept((index, style, code) -> {
				builder.method_10852(class_2561.method_43470(new String(Character.toChars(code))).method_27696(style));
				return true;
			});
			component = builder;
			if (LINES.size() > 512) LINES.clear();
			LINES.put(text, component);
		}
		class_2561 decorated = all(component, surface);
		// all returns the same object when no name matched, so the original sequence is returned
		// untouched; otherwise the chat head of the source is copied to the rebuilt sequence.
		if (decorated == component) return text;
		class_5481 result = decorated.method_30937();
		UUID head = ChatHeads.head(text);
		if (head != null) ChatHeads.attach(result, head);
		return result;
	}
	private static class_2583 effectStyle(class_2583 style, String effect, int index, double time) {
		int mask = NameEffectGlyph.mask(effect);
		// A mask of 0 means no known effect name, so the style is kept; otherwise the character
		// gets the averaged colour and the font for its position.
		return mask == 0 ? style : style.method_36139(color(effect, index, time)).method_27704(NameEffectGlyph.font(mask, index));
	}
	public static class_2561 preview(String name, String effect) {
		long frame = System.nanoTime() / 50_000_000;
		// Previews rebuild every 50 ms but take real seconds as time, index by char rather than
		// code point, and stop adding to the cache at 128 entries.
		if (frame != previewFrame) { previewFrame = frame; PREVIEWS.clear(); }
		String keyed = name + "\n" + effect;
		class_2561 cached = PREVIEWS.get(keyed);
		if (cached != null) return cached;
		class_5250 component = class_2561.method_43473();
		double time = System.nanoTime() / 1_000_000_000.0;
		for (int i = 0; i < name.length(); i++) component.method_10852(class_2561.method_43470(name.substring(i, i + 1)).method_27696(effectStyle(class_2583.field_24360, effect, i, time)));
		if (PREVIEWS.size() < 128) PREVIEWS.put(keyed, component);
		return component;
	}
	public static int color(String effect, int index, double time) {
		int r = 0, g = 0, b = 0, count = 0;
		// Parts without a colour are ignored, so "Rainbow+Waving" yields the rainbow colour alone,
		// and a list with no coloured part gives white.
		for (String part : effect.split("\\+")) {
			int color = singleColor(part, index, time);
			if (color < 0) continue;
			r += color >> 16 & 255; g += color >> 8 & 255; b += color & 255; count++;
		}
		return count == 0 ? 0xFFFFFF : r / count << 16 | g / count << 8 | b / count;
	}
	private static int singleColor(String effect, int index, double time) {
		// blend swings between 0 and 1 and is shifted 0.48 rad per character, so the highlight
		// moves along the name; Pulse ignores the index.
		float blend = (float) (0.5 + 0.5 * Math.sin(time * 2.8 - index * 0.48));
		return switch (effect) {
			case "Rainbow" -> Color.HSBtoRGB((float)((time * 0.12 + index * 0.06) % 1), .65f, 1f) & 0xffffff;
			// Gradient spans 16 characters: index 0 gives the first colour, 15 the second, and 16
			// starts over.
			case "Gradient" -> mix(0xB37CFF, 0x64E5D5, index % 16 / 15f);
			case "Metallic" -> mix(0x686C7A, 0xF5F7FF, (float)Math.pow(blend, 2));
			case "Iterating" -> mix(0xA287CB, 0xFFFFFF, (float)Math.pow(blend, 12));
			case "Golden" -> mix(0xED8B19, 0xFFF1A0, blend);
			case "Shimmer" -> mix(0x9C66ED, 0xFFFFFF, (float)Math.pow(blend, 5));
			case "Fire" -> mix(0xFF542E, 0xFFE685, blend);
			case "Pulse" -> mix(0x8055AD, 0xE9CFFF, (float)(0.5 + 0.5 * Math.sin(time * 2.5)));
			case "Aurora" -> mix(0xAD72FF, 0x79E8D6, blend);
			default -> -1;
		};
	}
	/**
	 * Blends each channel linearly and truncates, so mix(0x000000, 0xFFFFFF, 0.5f) gives 0x7F7F7F.
	 */
	private static int mix(int a, int b, float t) { return (int)((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t) << 16 | (int)((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t) << 8 | (int)((a & 255) * (1 - t) + (b & 255) * t); }
	private NameEffects() {}
}
