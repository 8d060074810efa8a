/*
 * An immutable view of one media-session JSON line. parse clamps numbers and cleans strings, and
 * it blanks any source not mentioning Spotify so that active() turns false. positionNow
 * extrapolates playback time from when the line was received.
 */
package eu.velredex.client.media;

import com.google.gson.JsonObject;

import java.util.Locale;

public record MediaSnapshot(
	boolean available,
	String source,
	String title,
	String artist,
	String album,
	boolean playing,
	long position,
	long duration,
	boolean toggle,
	boolean previous,
	boolean next,
	long receivedAt,
	String message
) {
	public static MediaSnapshot empty(String message) {
		return new MediaSnapshot(false, "", "", "", "", false, 0L, 0L, false, false, false, System.nanoTime(), message);
	}

	public boolean active() {
		// A session counts only if it is flagged available and has both a source and a title.
		return available && !source.isBlank() && !title.isBlank();
	}

	/**
	 * Example: position 60000 ms, playing, received 1.2 s ago, gives 61200. The added time is
	 * capped at 2500 ms and the result at duration.
	 */
	public long positionNow() {
		return Math.min(duration, position + (playing ? Math.min(2_500L, Math.max(0L, (System.nanoTime() - receivedAt) / 1_000_000L)) : 0L));
	}

	public boolean supports(String operation) {
		// Inactive sessions report no operation, whatever the flags say.
		if (!active()) return false;
		return switch (operation) {
			case "toggle" -> toggle;
			case "previous" -> previous;
			case "next" -> next;
			default -> false;
		};
	}

	public static MediaSnapshot parse(JsonObject json) {
		boolean ready = flag(json, "available");
		boolean playing = flag(json, "playing");
		String source = text(json, "source");
		String title = text(json, "title");
		// The check is case-insensitive. Any other player is treated like no session.
		if (!source.toLowerCase(Locale.ROOT).contains("spotify")) {
			source = "";
			title = "";
			playing = false;
		}
		long duration = number(json, "duration");
		// Position never exceeds duration, which also means 0 when duration is missing.
		long position = Math.min(duration, number(json, "position"));
		return new MediaSnapshot(
			ready,
			source,
			title,
			text(json, "artist"),
			text(json, "album"),
			playing,
			position,
			duration,
			flag(json, "toggle"),
			flag(json, "previous"),
			flag(json, "next"),
			System.nanoTime(),
			text(json, "message")
		);
	}

	private static boolean flag(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
	}

	private static long number(JsonObject o, String key) {
		// Missing or null fields give 0, and other values are clamped to 0 to 86,400,000 ms (one
		// day).
		return o.has(key) && !o.get(key).isJsonNull() ? Math.max(0L, Math.min(86_400_000L, o.get(key).getAsLong())) : 0L;
	}

	private static String text(JsonObject o, String key) {
		String s = o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
		// Control characters and the section sign become spaces, and the result is trimmed and cut
		// to 256 characters.
		s = s.replaceAll("[\\p{Cntrl}\\u00A7]", " ").strip();
		return s.substring(0, Math.min(256, s.length()));
	}
}
