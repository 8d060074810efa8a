/*
 * Renders the Spotify HUD element in a fixed 184 by 36 local layout. mouse maps chat clicks back
 * into that same layout through HudRenderer bounds, so button positions in render and mouse must
 * stay in step. Preview mode fills in placeholder text and progress so the element can be laid out
 * without a session. Data comes from SpotifyMedia snapshots and MediaArtwork.
 */
package eu.velredex.client.media;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hud.HudRenderer;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;

public final class SpotifyHud {
	/**
	 * These sizes define the local coordinate space that mouse scales clicks into.
	 */
	public static int width() {
		return 184;
	}

	public static int height() {
		return 36;
	}

	/**
	 * The setting must be on and its "_when" value not "Never". It is then shown in preview, when
	 * set to "Always", or while chat is open.
	 */
	private static boolean show(String setting, boolean preview) {
		String when = PixoClient.text("spotify", setting + "_when");
		return PixoClient.bool("spotify", setting) && !when.equals("Never")
			&& (preview || when.equals("Always") || Minecraft.getInstance().screen instanceof ChatScreen);
	}

	public static boolean expanded(boolean preview) {
		return show("controls", preview) || show("progress", preview);
	}

	public static List<String> lines(boolean preview) {
		MediaSnapshot state = SpotifyMedia.snapshot();
		// Outside preview, auto-hide with no active session yields no lines.
		return !preview && PixoClient.bool("spotify", "auto_hide") && !state.active() ? List.of() : List.of(state.active() ? state.title() : "Spotify");
	}

	public static void render(GuiGraphicsExtractor g, boolean preview) {
		Minecraft mc = Minecraft.getInstance();
		MediaSnapshot state = SpotifyMedia.snapshot();
		Font font = mc.font;
		int color = PixelStyle.color(PixoClient.text("spotify", "color"));
		boolean shadow = PixoClient.bool("spotify", "shadow");
		boolean controls = show("controls", preview);
		boolean progress = show("progress", preview);
		boolean cover = PixoClient.bool("spotify", "artwork");
		// The text right edge at 146 leaves room for the 32 px cover at x 150. The left edge at 61
		// clears the buttons, which end at 55.
		int right = cover ? 146 : 180;
		int left = controls ? 61 : 5;
		String title = state.active() ? state.title() : "Spotify";
		String artist = state.active() ? state.artist() : preview ? "Track \u00B7 Artist" : state.message();
		title = TextCache.trim(font, title, right - left);
		artist = TextCache.trim(font, artist, right - left);
		// Both text lines move up when the progress row takes the bottom.
		g.text(font, title, right - font.width(title), progress ? 3 : 7, color, shadow);
		g.text(font, artist, right - font.width(artist), progress ? 14 : 19, color, shadow);
		// draw returns false when no cover texture exists, so the music icon is drawn instead.
		if (cover && !MediaArtwork.draw(g, 150, 2, 32)) PixelStyle.icon(g, "menu_music", 158, 10, 2, 0xffffffff);
		if (controls) {
			String[] names = {"previous", state.playing() ? "pause" : "play", "next"};
			String[] commands = {"previous", "toggle", "next"};
			for (int i = 0; i < 3; i++) {
				// Buttons sit at x 3, 21 and 39, are 16 px wide, and share this layout with mouse.
				int x = 3 + i * 18;
				boolean enabled = preview || state.supports(commands[i]);
				if (!enabled) g.fill(x, 6, x + 16, 22, 0x33333333);
				PixelStyle.icon(g, names[i], x, 6, 2, 0xffffffff);
			}
		}
		if (progress) {
			// With no duration, the bar is empty, except in preview where it shows 38 percent.
			double fraction = state.duration() > 0L ? (double) state.positionNow() / state.duration() : preview ? 0.38D : 0D;
			String a = time(state.positionNow());
			String b = time(state.duration());
			int start = 5 + font.width(a) + 4;
			// The bar spans the gap between the elapsed and total labels with 4 px margins.
			int end = right - font.width(b) - 4;
			g.text(font, a, 4, 27, color, false);
			g.text(font, b, right - font.width(b), 27, color, false);
			g.fill(start, 28, end, 33, 0x805c5c5c);
			g.fill(start, 28, start + (int) Math.round((end - start) * fraction), 33, 0xff37c779);
		}
	}

	public static boolean mouse(double x, double y, int button, int action) {
		Minecraft mc = Minecraft.getInstance();
		// Only a left-button press (action 1) while chat is open, with controls shown, is handled.
		if (action != 1 || button != 0 || !(mc.screen instanceof ChatScreen) || !PixoClient.on("spotify") || !show("controls", false)) return false;
		for (HudRenderer.Bounds bounds : HudRenderer.bounds()) {
			if (!bounds.id().equals("spotify") || !bounds.contains(x, y)) continue;
			// Converts to local units. With bounds.w 368 (scale 2) and x = bounds.x + 50, lx is
			// 25, which falls in the middle button at 21 to 37.
			double lx = (x - bounds.x()) * width() / bounds.w();
			double ly = (y - bounds.y()) * height() / bounds.h();
			if (ly < 5 || ly >= 24) return false;
			String[] commands = {"previous", "toggle", "next"};
			for (int i = 0; i < 3; i++) {
				int left = 3 + i * 18;
				if (lx >= left && lx < left + 16) {
					if (SpotifyMedia.command(commands[i])) UiSounds.click();
					// The click is consumed even when the command is refused.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 125000 ms gives 125 s and becomes "2:05". Seconds are zero-padded, minutes are not.
	 */
	static String time(long millis) {
		long seconds = Math.max(0L, millis / 1000L);
		return (seconds / 60L) + ":" + (seconds % 60L < 10L ? "0" : "") + (seconds % 60L);
	}

	private SpotifyHud() {}
}
