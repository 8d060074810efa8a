/*
 * Replaces the game's title screen with a custom menu that lays itself out in logical units (raw
 * GUI-scaled size divided by uiScale). It draws an animated backdrop, the title art, a mascot and
 * a pull-rope for cycling backgrounds. init builds a hidden vanilla TitleScreen and copies each of
 * its non-text buttons into a restyled widget that forwards presses back to the original, then
 * arranges rows of icons and buttons. Header widgets (music controls plus navigation) are drawn
 * and hit-tested in raw coordinates, while the rest use the scaled ones, so every input handler
 * picks its coordinate space per widget. Elements fade and slide in, staggered from the time of
 * entry, and the daily-login widget can become a modal that blocks clicks and tooltips beneath it.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class PixoTitleScreen extends Screen {
	private static final Identifier MASCOT = Identifier.fromNamespaceAndPath("velredex", "textures/ui/version_sonix.png");
	private static final Identifier MINECRAFT_TITLE = Identifier.fromNamespaceAndPath("velredex", "textures/ui/minecraft_title.png");

	/**
	 * Divisor from raw GUI-scaled pixels to this screen's layout units; width and height are
	 * stored already divided by it.
	 */
	private float uiScale = 1;
	/**
	 * Start of the intro animation measured by progress(); reset on entry and on every frame a
	 * LoadingOverlay is showing, so the intro only begins once loading ends.
	 */
	private long entered = System.nanoTime();
	private PixelIconButton brand, musicToggle;
	private MultiplayerNavigation navigation;
	/**
	 * Widgets that skip the uiScale transform: the three music buttons plus whatever
	 * MultiplayerNavigation adds through its callback in init.
	 */
	private final List<AbstractWidget> header = new ArrayList<>();
	private final DailyLoginWidget daily = new DailyLoginWidget();
	/**
	 * Room left between the lowest non-header widget and the bottom strip, computed in init and
	 * handed to daily.render.
	 */
	private int dailySpace;
	private String version;
	/**
	 * Hidden TitleScreen with panorama drawing removed; it supplies the buttons to copy and still
	 * renders and handles clicks in the bottom 12-unit strip.
	 */
	private TitleScreen vanilla;
	/**
	 * Kept across init calls, so a resize does not draw a new splash.
	 */
	private SplashRenderer splash;
	private final Transition mascotHover = new Transition(200L), brandHover = new Transition(200L);
	private final RopeRatchet ratchet = new RopeRatchet();

	/**
	 * Lifts, tilts and slightly enlarges drawing around (x, y) by amount, doing nothing at zero or
	 * below; e.g. amount 1 with both sines at 0 lifts 1.1 units, rotates direction*3 degrees and
	 * scales by 1.035. The outer translations make (x, y) the pivot.
	 */
	private static void hoverPose(GuiGraphicsExtractor g, float x, float y, float amount, double time, float direction) {
		if (amount <= 0) return;
		g.pose().translate(x, y - amount * (1.1f + (float) Math.sin(time * 2.1) * 0.45f));
		g.pose().rotate((float) Math.toRadians(amount * (direction * 3.0f + Math.sin(time * 1.8) * 1.4)));
		g.pose().scale(1 + amount * 0.035f, 1 + amount * 0.035f);
		g.pose().translate(-x, -y);
	}
	/**
	 * Owns background selection, mouse parallax, rope pull and the falling-photo change; rebuilt
	 * from the current selection in added().
	 */
	private TitleBackdropMotion backdrop = new TitleBackdropMotion(MenuBackdrop.selected(), MenuBackdrop::next);
	private SimpleSoundInstance flushSound;

	/**
	 * Seconds as a double, the time base for backdrop motion, the ratchet and the hover sines.
	 */
	private static double now() { return System.nanoTime() / 1_000_000_000.0; }
	/**
	 * Needs both global menu effects and the profile's animated-background flag.
	 */
	private boolean backgroundAnimated() { return MenuEffects.animated() && PixoClient.config().profile().animatedBackground; }

	public PixoTitleScreen() { super(Component.literal("Velredex Client")); }
	public boolean hasDailyModal() { return daily.modal(); }

	@Override
	public void added() {
		// Restarting the intro clock, backdrop motion and hover states makes each visit replay the
		// entry animation.
		entered = System.nanoTime();
		backdrop = new TitleBackdropMotion(MenuBackdrop.selected(), MenuBackdrop::next);
		mascotHover.reset();
		brandHover.reset();
		MenuMusic.enter();
	}

	@Override
	protected void init() {
		// init refills header on every call, so it must start empty or stale widgets would keep
		// being drawn unscaled.
		header.clear();
		int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
		// With a scale of 2, a 854x480 GUI becomes a 427x240 layout.
		uiScale = MenuBackdrop.scale(w, h);
		width = (int) (w / uiScale);
		height = (int) (h / uiScale);
		version = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString();
		// Empty override keeps the copied screen from painting its panorama over this screen's
		// backdrop.
		vanilla = new TitleScreen() { public void extractPanorama(GuiGraphicsExtractor g, float tick) {} };
		vanilla.init(width, height);
		if (splash == null) splash = minecraft.getSplashManager().getSplash();
		// Moves vanilla's button block from height/4+48 to start at height/2-18; at height 240
		// that is 102 - 108 = -6.
		int offset = height / 2 - 18 - (height / 4 + 48);
		boolean nativeFriends = false;
		// Only real buttons are copied; PlainTextButton instances are left to the vanilla strip.
		for (GuiEventListener child : vanilla.children()) if (child instanceof Button source && !(source instanceof PlainTextButton)) {
			Button target;
			if (source instanceof SpriteIconButton) {
				// Icon is chosen by substring of the translation key (or the lowercased label);
				// any sprite button matching none of the names gets SETTINGS.
				String key = source.getMessage().getContents() instanceof TranslatableContents t ? t.getKey() : source.getMessage().getString().toLowerCase(Locale.ROOT);
				PixelIconButton.Icon icon = key.contains("language") ? PixelIconButton.Icon.LANGUAGE : key.contains("accessibility") ? PixelIconButton.Icon.LOCKER
						: key.contains("friends") ? PixelIconButton.Icon.MINECRAFT_FRIENDS : PixelIconButton.Icon.SETTINGS;
				if (icon == PixelIconButton.Icon.MINECRAFT_FRIENDS) nativeFriends = true;
				target = new PixelIconButton(source.getX(), source.getY() + offset, source.getWidth(), source.getHeight(),
						icon == PixelIconButton.Icon.LOCKER ? "Locker" : icon == PixelIconButton.Icon.MINECRAFT_FRIENDS ? "Minecraft Friends" : source.getMessage().getString(),
						icon, () -> { if (icon == PixelIconButton.Icon.LOCKER) minecraft.setScreen(PixelScreen.from(this, "locker")); else source.onPress(null); });
			} else target = new PixelButton(source.getX(), source.getY() + offset, source.getWidth(), source.getHeight(), source.getMessage().getString(), false, () -> source.onPress(null));
			// active is copied once here, so later changes on the source button are not mirrored.
			target.active = source.active;
			addRenderableWidget(target);
		}
		// At this point children() holds only the copies; widgets up to 24 wide are the sprite
		// icons that join the icon row.
		List<AbstractWidget> small = children().stream().filter(c -> c instanceof AbstractWidget b && b.getWidth() <= 24)
				.map(c -> (AbstractWidget) c).toList();
		// Icon row sits 4 below the lowest full-width (190+) button, or at height/2+60 when there
		// is none.
		int rowY = children().stream().filter(c -> c instanceof AbstractWidget b && b.getWidth() >= 190)
				.mapToInt(c -> ((AbstractWidget) c).getY() + ((AbstractWidget) c).getHeight()).max().orElse(height / 2 + 60) + 4;
		for (GuiEventListener c : children()) if (c instanceof AbstractWidget b && b.getWidth() > 24 && b.getWidth() < 190) b.setY(rowY + 24);
		var icons = new ArrayList<AbstractWidget>();
		// Row order: Inbox, Velredex Friends only if vanilla had no friends button, the copied
		// icons, then Screenshots.
		icons.add(addRenderableWidget(new PixelIconButton(0, rowY, 20, 20, "Inbox", PixelIconButton.Icon.MAIL, () -> minecraft.setScreen(new PixelScreen("inbox")))));
		if (!nativeFriends) icons.add(addRenderableWidget(new PixelIconButton(0, rowY, 20, 20, "Velredex Friends", PixelIconButton.Icon.FRIENDS, () -> minecraft.setScreen(new PixelScreen("friends")))));
		icons.addAll(small);
		icons.add(addRenderableWidget(new PixelIconButton(0, rowY, 20, 20, "Screenshots", PixelIconButton.Icon.SCREENSHOT, () -> minecraft.setScreen(new ScreenshotGalleryScreen(this)))));
		// Row spans 20-wide icons with 4-unit gaps: 5 icons are 116 wide, so at width 427 rowX is
		// 155.
		int rowX = (width - (icons.size() * 24 - 4)) / 2;
		for (int i = 0; i < icons.size(); i++) { icons.get(i).setX(rowX + i * 24); icons.get(i).setY(rowY); }
		// Measured before the header and brand exist, so only the menu buttons count; falls back
		// to height-75 if none.
		dailySpace = height - 12 - children().stream().filter(c -> c instanceof AbstractWidget)
				.mapToInt(c -> ((AbstractWidget) c).getY() + ((AbstractWidget) c).getHeight()).max().orElse(height - 75) - 4;
		// Music controls in the top-left corner; status and track title are drawn below them.
		header.add(addRenderableWidget(new PixelIconButton(HEADER_LEFT_X, HEADER_ICON_Y, 20, 20, "Previous", PixelIconButton.Icon.PREVIOUS, () -> MenuMusic.skip(-1))));
		// Its icon is switched between PLAY and PAUSE every frame in extractRenderState.
		musicToggle = addRenderableWidget(new PixelIconButton(HEADER_LEFT_X + HEADER_ICON_GAP, HEADER_ICON_Y, 20, 20, "Pause / resume music", PixelIconButton.Icon.PAUSE, MenuMusic::toggle));
		header.add(musicToggle);
		header.add(addRenderableWidget(new PixelIconButton(HEADER_LEFT_X + HEADER_ICON_GAP * 2, HEADER_ICON_Y, 20, 20, "Next", PixelIconButton.Icon.NEXT, () -> MenuMusic.skip(1))));
		// Navigation buttons go into header so they share the raw-coordinate drawing and click
		// path; positioned with raw width w.
		navigation = new MultiplayerNavigation(this, b -> header.add(addRenderableWidget(b)), false);
		navigation.position(w);
		// Brand button is not in header, so it is scaled and gets its own slide-up and hover
		// animation.
		brand = addRenderableWidget(new PixelIconButton(width - 47, height - 60, 39, 39, "Velredex Menu", PixelIconButton.Icon.BRAND, () -> minecraft.setScreen(new PixelScreen("home"))));
	}

	/**
	 * Eased 0..1 ramp over 320 ms starting delay ms after entry; e.g. delay 100 at 260 ms gives
	 * 0.5 before easing. Always 1 when effects are off.
	 */
	private float progress(int delay) {
		if (!MenuEffects.animated()) return 1;
		return Transition.ease(Math.max(0, Math.min(1, (System.nanoTime() - entered - delay * 1_000_000L) / 320_000_000f)));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int rawX, int rawY, float tick) {
		// Forces full opacity at frame start so no earlier push leaks into this frame.
		UiOpacity.value = 1;
		int mx = rawX, my = rawY;
		// Popped at the very end, so everything in between is drawn in logical units.
		g.pose().pushMatrix();
		g.pose().scale(uiScale, uiScale);
		mx = (int) (rawX / uiScale);
		my = (int) (rawY / uiScale);
		double now = now();
		int titleCenterY = Math.max(80, height / 2 - 84);
		// Mouse mapped to -1..1 for parallax; max(1, ...) avoids dividing by zero. A true result
		// commits the backdrop's choice to MenuBackdrop.
		if (backdrop.update(now, mx * 2.0 / Math.max(1, width) - 1, my * 2.0 / Math.max(1, height) - 1, backgroundAnimated())) MenuBackdrop.select(backdrop.selected());
		g.nextStratum();
		// Solid base colour, then the backdrop is scissored to the screen.
		g.fill(0, 0, width, height, 0xFF211238);
		g.enableScissor(0, 0, width, height);
		if (!MenuBackdrop.enabled()) extractPanorama(g, tick);
		else if (MenuBackdrop.sky()) VioletSky.render(g, width, height, MenuBackdrop.time());
		else MenuBackdrop.photo(g, width, height, backdrop.selected(), backdrop.x(), backdrop.y(), 0);
		if (!MenuBackdrop.sky() && backdrop.dropping()) MenuBackdrop.fallingPhoto(g, width, height, backdrop, now);
		if (!MenuBackdrop.sky()) MenuBackdrop.tint(g, width, height);
		g.disableScissor();
		if (MenuBackdrop.canCycle()) rope(g, mx, my, now);
		// While loading, the title block is skipped and the clock keeps restarting.
		if (minecraft.getOverlay() instanceof LoadingOverlay) entered = System.nanoTime();
		else {
			float p = progress(0), old = UiOpacity.push(g, p);
			g.pose().pushMatrix(); g.pose().translate(0, -10 * (1 - p));
			// Shadow copy offset by (2, 3) with a dark tint, then the title; the 1280x220 texture
			// is drawn at 256x44, one fifth size.
			g.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE, width / 2 - 126, titleCenterY - 49, 0, 0, 256, 44, 1280, 220, 1280, 220, 0x80000000);
			g.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE, width / 2 - 128, titleCenterY - 52, 0, 0, 256, 44, 1280, 220, 1280, 220);
			int logoH = Branding.wordmarkHeight(88);
			g.pose().pushMatrix();
			g.pose().translate(width / 2f, titleCenterY - 9 + logoH / 2f);
			PixelStyle.titleWordmark(g, -44, -logoH / 2, 88);
			g.pose().popMatrix();
			if (splash != null && !minecraft.options.hideSplashTexts().get()) { g.nextStratum(); g.pose().pushMatrix(); g.pose().translate(4, titleCenterY - 7 - 69); splash.extractRenderState(g, width, font, 1); g.pose().popMatrix(); }
			g.pose().popMatrix(); UiOpacity.pop(g, old);
		}
		// Mascot height is 20% of screen height clamped to 64..88; at height 240 that gives 64, so
		// y is 157.
		int size = Math.min(88, Math.max(64, height * 20 / 100)), x = 6, y = height - size - 19;
		float p = progress(100), old = UiOpacity.push(g, p);
		g.pose().pushMatrix(); g.pose().translate(0, (size + 6) * (1 - p));
		// Hover box uses the 108:135 texture aspect; disabled while the daily modal is open.
		float mh = mascotHover.update(!daily.modal() && mx >= x && mx < x + size * 108 / 135 && my >= y && my < y + size, System.nanoTime(), MenuEffects.animated());
		if (MenuEffects.animated()) hoverPose(g, x + size * 0.4f, y + size * 0.6f, mh, now, -1);
		g.blit(RenderPipelines.GUI_TEXTURED, MASCOT, x + 2, y + 3, 0, 0, size * 108 / 135, size, 108, 135, 108, 135, 0x85000000);
		g.blit(RenderPipelines.GUI_TEXTURED, MASCOT, x, y, 0, 0, size * 108 / 135, size, 108, 135, 108, 135);
		// Shrinks the version text to fit 30/135 of the mascot size, never enlarging it above 1.
		float textScale = Math.min(1, size * 30f / 135f / Math.max(1, font.width(version)));
		g.pose().pushMatrix(); g.pose().translate(x + size * 87f / 135f, y + size * 40f / 135f); g.pose().scale(textScale, textScale); g.text(font, version, -font.width(version) / 2, -4, 0xFFFFFFFF, true); g.pose().popMatrix();
		g.pose().popMatrix(); UiOpacity.pop(g, old);
		musicToggle.icon(MenuMusic.paused() ? PixelIconButton.Icon.PLAY : PixelIconButton.Icon.PAUSE);
		// Header widgets undo the uiScale transform and get raw mouse coordinates; the rest fade
		// in one by one.
		for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) {
			if (header.contains(widget)) { g.pose().pushMatrix(); g.pose().scale(1 / uiScale, 1 / uiScale); widget.extractRenderState(g, rawX, rawY, tick); g.pose().popMatrix(); continue; }
			// Lower widgets arrive later: at height 240 a widget at y=150 gets 40 + (150 - 108) =
			// 82 ms; the brand waits 140.
			int delay = widget == brand ? 140 : 40 + Math.max(0, widget.getY() - (height / 2 - 12));
			p = progress(delay); old = UiOpacity.push(g, p);
			// The brand rises from the bottom edge, other widgets drop 10 units into place.
			g.pose().pushMatrix(); g.pose().translate(0, (widget == brand ? height - widget.getY() : 10) * (1 - p));
			if (widget == brand) {
				float bh = brandHover.update(!daily.modal() && mx >= brand.getX() && mx < brand.getX() + brand.getWidth() && my >= brand.getY() && my < brand.getY() + brand.getHeight(), System.nanoTime(), MenuEffects.animated());
				if (MenuEffects.animated()) hoverPose(g, brand.getX() + 19.5f, brand.getY() + 19.5f, bh, now, 1);
			}
			if (widget == brand) g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("velredex", "textures/icon.png"), brand.getX() + 2, brand.getY() + 3, 0, 0, 39, 39, 70, 70, 70, 70, 0x85000000);
			widget.extractRenderState(g, mx, my, tick); g.pose().popMatrix(); UiOpacity.pop(g, old);
		}
		// Music status and title are drawn in raw coordinates, aligned with the header buttons.
		g.pose().pushMatrix(); g.pose().scale(1 / uiScale, 1 / uiScale);
		g.text(font, MenuMusic.status(), HEADER_LEFT_X, HEADER_OFFLINE_LABEL_Y, 0xFFCCCCCC, true);
		g.text(font, MenuMusic.title(), HEADER_LEFT_X, HEADER_OFFLINE_TRACK_Y, 0xFFFFFFFF, true);
		if (!daily.modal()) PixelIconButton.drawTooltips(g, header, rawX, rawY, g.guiWidth(), g.guiHeight());
		g.pose().popMatrix();
		// Only the bottom 12-unit strip of the vanilla screen is visible.
		g.enableScissor(0, height - 12, width, height); vanilla.extractRenderState(g, mx, my, tick); g.disableScissor();
		daily.render(g, width, height, dailySpace, mx, my);
		if (!daily.modal()) PixelIconButton.drawTooltips(g, children().stream().filter(c -> !header.contains(c)).toList(), mx, my, width, height);
		// Daily overlay is drawn last, above tooltips; the pop closes the matrix from the frame
		// start.
		daily.overlay(g); g.pose().popMatrix();
	}

	@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Clicks are swallowed until the brand, the last element, has finished its intro.
		if (progress(140) < 1) return true;
		// Precedence: daily widget, modal block, navigation and header in raw coordinates, rope,
		// vanilla strip, then remaining widgets in scaled coordinates.
		if (event.button() == 0 && daily.click(event.x() / uiScale, event.y() / uiScale)) return true;
		if (daily.modal()) return true;
		if (navigation.mouseClicked(event, doubleClick)) return true;
		if (headerAt(event.x(), event.y())) return super.mouseClicked(event, doubleClick);
		if (event.button() == 0 && ropeHit(event.x() / uiScale, event.y() / uiScale) && backdrop.begin(event.y() / uiScale, now())) { ratchet.begin(backdrop.pull(), now()); return true; }
		MouseButtonEvent scaled = new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo());
		if (scaled.y() >= height - 12) return vanilla.mouseClicked(scaled, doubleClick);
		// Header buttons are turned off around the scaled dispatch so scaled coordinates cannot
		// hit them at the wrong place; finally restores them even if a handler throws.
		List<AbstractWidget> idle = header.stream().filter(b -> b.active).toList();
		idle.forEach(b -> b.active = false);
		try { return super.mouseClicked(scaled, doubleClick); } finally { idle.forEach(b -> b.active = true); }
	}

	@Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// While the rope is held, the ratchet returns a positive pitch at each notch crossed,
		// which plays a quiet click.
		if (backdrop.dragging()) { double t = now(); backdrop.drag(event.y() / uiScale, t); float pitch = ratchet.move(backdrop.pull(), t);
			if (pitch > 0 && PixoClient.config().profile().uiSounds) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.045f));
			return true; }
		// Both position and deltas are scaled to logical units.
		return super.mouseDragged(new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo()), dx / uiScale, dy / uiScale);
	}

	@Override public boolean mouseReleased(MouseButtonEvent event) {
		// Navigation sees every release in raw coordinates, regardless of where it lands.
		navigation.outsideClick(event.x(), event.y());
		if (headerAt(event.x(), event.y())) return super.mouseReleased(event);
		// A release that triggers the change plays the flush; the selection is committed right
		// away only when no transition is still running.
		if (event.button() == 0 && backdrop.dragging()) { if (backdrop.release(now(), backgroundAnimated())) { playFlush(); if (!backdrop.busy()) MenuBackdrop.select(backdrop.selected()); } return true; }
		return super.mouseReleased(new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo()));
	}

	@Override public boolean keyPressed(KeyEvent event) {
		// The daily widget gets keys first and can consume them.
		if (daily.key(event)) return true;
		return super.keyPressed(event);
	}

	private void playFlush() {
		if (!PixoClient.config().profile().uiSounds) return;
		// Stops the previous flush so repeated pulls do not overlap.
		if (flushSound != null) minecraft.getSoundManager().stop(flushSound);
		flushSound = SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("velredex", "menu.flush")), 1, 0.65f);
		minecraft.getSoundManager().play(flushSound);
	}

	/**
	 * Leaving mid-drop commits the incoming photo before cancelling the motion, so the pulled
	 * change is kept.
	 */
	@Override public void removed() { if (flushSound != null) minecraft.getSoundManager().stop(flushSound); daily.close(); if (backdrop.dropping()) MenuBackdrop.select(backdrop.incoming()); backdrop.cancel(); super.removed(); }
	/**
	 * Hit box around the rope and handle; its bottom grows with the current pull, and it is off
	 * while the backdrop is busy.
	 */
	private boolean ropeHit(double x, double y) { return MenuBackdrop.canCycle() && !backdrop.busy() && x >= width - 42 && x <= width - 10 && y >= 44.0 && y <= 101.0 + backdrop.pull(); }
	/**
	 * Expects raw coordinates, matching where header widgets are drawn; hidden widgets are
	 * ignored.
	 */
	private boolean headerAt(double x, double y) { return header.stream().anyMatch(b -> b.visible && x >= b.getX() && x < b.getX() + b.getWidth() && y >= b.getY() && y < b.getY() + b.getHeight()); }
	/**
	 * Rope hangs at width-26, shifted down by the backdrop's offset; the cord runs from -100 to 47
	 * with marks every 5 units and the handle at 45..62.
	 */
	private void rope(GuiGraphicsExtractor g, int mx, int my, double now) {
		float offset = (float) backdrop.ropeOffset(now), cx = width - 26; boolean hover = ropeHit(mx, my);
		int rope = hover || backdrop.dragging() ? 0xFFF8D58A : 0xFFE5C894;
		g.pose().pushMatrix(); g.pose().translate(cx, offset + 36.0f);
		g.fill(-2, -100, 2, 47, 0xFF3B2941); g.fill(-1, -100, 1, 47, rope);
		for (int i = -80; i < 47; i += 5) g.fill(-1, i, 1, i + 1, 0xFF9B7650);
		g.fill(-5, 45, 5, 62, 0xFF24132E); g.fill(-4, 46, 4, 61, 0xFF65308E); g.fill(-3, 47, 3, 59, hover ? 0xFFC08AE8 : 0xFFAA69D6); g.fill(-3, 47, -1, 58, 0xFFDBC0F3); g.fill(-3, 59, 3, 61, rope); g.pose().popMatrix();
		if (hover && !backdrop.dragging()) PixelIconButton.drawTooltip(g, "Pull to change background", mx, my, width, height);
	}
	/**
	 * Hover is forwarded in logical units.
	 */
	@Override public void mouseMoved(double x, double y) { super.mouseMoved(x / uiScale, y / uiScale); }
	/**
	 * Left empty because extractRenderState paints its own background.
	 */
	@Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float tick) {}
	/**
	 * Escape cannot close the title screen.
	 */
	@Override public boolean shouldCloseOnEsc() { return false; }

	/**
	 * Header layout in raw coordinates: left margin, icon row, spacing, then the status and track
	 * text lines.
	 */
	private static final int HEADER_LEFT_X = 10;
	private static final int HEADER_ICON_Y = 6;
	private static final int HEADER_ICON_GAP = 24;
	private static final int HEADER_OFFLINE_LABEL_Y = 32;
	private static final int HEADER_OFFLINE_TRACK_Y = 43;
}
