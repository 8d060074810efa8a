/*
 * A non-pausing screen showing the current track with previous, play/pause and next buttons that
 * send SpotifyMedia commands. tick re-reads the snapshot each frame tick to enable or disable
 * buttons and flip the toggle label. Back returns to the screen that opened it.
 */
package eu.velredex.client.media;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SpotifyScreen extends Screen {
	private final Screen parent;
	private PixelButton previous;
	private PixelButton toggle;
	private PixelButton next;

	public SpotifyScreen(Screen parent) {
		super(Component.literal("Spotify"));
		this.parent = parent;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		// The button row is 220 px wide, centred: 66 + 7 + 74 + 7 + 66.
		int x = width / 2 - 110;
		int y = height / 2 + 8;
		previous = addRenderableWidget(new PixelButton(x, y, 66, 22, "Previous", false, () -> SpotifyMedia.command("previous")));
		toggle = addRenderableWidget(new PixelButton(x + 73, y, 74, 22, "Play", true, () -> SpotifyMedia.command("toggle")));
		next = addRenderableWidget(new PixelButton(x + 154, y, 66, 22, "Next", false, () -> SpotifyMedia.command("next")));
		addRenderableWidget(new PixelButton(x, y + 32, 220, 22, "Back", false, this::onClose));
		// Applies the current snapshot right away, so buttons are correct before the first tick.
		update();
	}

	private void update() {
		MediaSnapshot state = SpotifyMedia.snapshot();
		previous.active = state.supports("previous");
		toggle.active = state.supports("toggle");
		next.active = state.supports("next");
		// The label follows playback state, while the command sent stays "toggle".
		toggle.setMessage(Component.literal(state.playing() ? "Pause" : "Play"));
	}

	@Override
	public void tick() {
		update();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		UiTheme.sync();
		MenuEffects.blur(g, delta);
		int x = width / 2 - 122;
		int y = height / 2 - 61;
		// A translucent copy offset by 3,4 is drawn first as a drop shadow under the 244 by 133
		// panel.
		PixelStyle.box(g, x + 3, y + 4, 244, 133, 0x60000000, 0x60000000);
		PixelStyle.box(g, x, y, 244, 133, PixelStyle.PANEL, PixelStyle.LINE);
		MediaSnapshot state = SpotifyMedia.snapshot();
		g.centeredText(font, "Spotify", width / 2, y + 10, PixelStyle.WHITE);
		// Without a session, the status message replaces the title.
		g.centeredText(font, TextCache.trim(font, state.active() ? state.title() : state.message(), 222), width / 2, y + 29, PixelStyle.WHITE);
		g.centeredText(font, TextCache.trim(font, state.active() ? state.artist() : "Windows desktop app", 222), width / 2, y + 42, PixelStyle.MUTED);
		// Widgets are drawn after the panel so the buttons stay on top.
		super.extractRenderState(g, mx, my, delta);
	}

	@Override
	public void onClose() {
		// Closing returns to the parent instead of leaving all menus.
		minecraft.setScreen(parent);
	}
}
