/*
 * Draws a title menu that takes the buttons of a stock class_442 instance and re-skins each one as
 * a pixel-style button that forwards its press to the original. It then adds an icon row, music
 * controls, a navigation header, a brand button and a daily-login widget. Most widgets live in a
 * scaled layout space: the rebuild divides the window size by uiScale, rendering scales the matrix
 * by it, and input handlers divide incoming coordinates by it. Header widgets are the exception
 * and stay in raw window coordinates. A rope at the top right can be dragged to cycle the
 * backdrop, with ratchet clicks while pulling and a flush sound on release.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_425;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7077;
import net.minecraft.class_8519;
import net.minecraft.class_8662;

public final class PixoTitleScreen extends class_437 {
	private static final class_2960 MASCOT =
			class_2960.method_60655("velredex", "textures/ui/version_sonix.png");
	private static final class_2960 MINECRAFT_TITLE =
			class_2960.method_60655("velredex", "textures/ui/minecraft_title.png");

	/**
	 * Converts window pixels to layout units; a 1920-pixel-wide window at scale 2.0 gives a layout
	 * width of 960.
	 */
	private float uiScale = 1.0F;
	/**
	 * Start time for the entrance animations measured by progress. Rendering keeps resetting it
	 * while a class_425 overlay is showing, so the animations only begin once that overlay is
	 * gone.
	 */
	private long entered = System.nanoTime();
	private PixelIconButton brand;
	private PixelIconButton musicToggle;
	private MultiplayerNavigation navigation;
	/**
	 * Widgets that are drawn, hit-tested and given tooltips in raw window coordinates rather than
	 * layout units.
	 */
	private final List<class_339> header = new ArrayList<>();
	private final DailyLoginWidget daily = new DailyLoginWidget();
	/**
	 * Free vertical room below the lowest body widget, handed to the daily widget when it renders.
	 */
	private int dailySpace;
	private String version;
	private class_442 vanilla;
	/**
	 * Kept across rebuilds and fetched only while still null, so a resize does not change the
	 * splash.
	 */
	private class_8519 splash;
	private final Transition mascotHover = new Transition(200L);
	private final Transition brandHover = new Transition(200L);
	private final RopeRatchet ratchet = new RopeRatchet();

	/**
	 * Lifts, tilts and slightly enlarges whatever is drawn next, pivoting around (x, y) by
	 * translating there and back. An amount of 0 or less leaves the matrix untouched. At amount 1
	 * with both sines at 0, the lift is 1.1, the tilt is 3 degrees times direction, and the scale
	 * is 1.035.
	 */
	private static void hoverPose(class_332 g, float x, float y, float amount, double time, float direction) {
		if (amount <= 0.0F) return;
		g.method_51448().translate(x, y - amount * (1.1F + (float) Math.sin(time * 2.1) * 0.45F));
		g.method_51448().rotate((float) Math.toRadians(amount * (direction * 3.0F + Math.sin(time * 1.8) * 1.4)));
		g.method_51448().scale(1.0F + amount * 0.035F, 1.0F + amount * 0.035F);
		g.method_51448().translate(-x, -y);
	}

	/**
	 * Starts from the stored backdrop selection and uses MenuBackdrop::next to pick the one that
	 * follows.
	 */
	private TitleBackdropMotion backdrop = new TitleBackdropMotion(MenuBackdrop.selected(), MenuBackdrop::next);
	private class_1109 flushSound;
	private static double now() { return System.nanoTime() / 1_000_000_000.0; }
	/**
	 * The backdrop moves only when both the global menu effects and the profile's
	 * animatedBackground setting are on.
	 */
	private boolean backgroundAnimated() { return MenuEffects.animated() && PixoClient.config().profile().animatedBackground; }

	public PixoTitleScreen() { super(class_2561.method_43470("Velredex Client")); }

	public boolean hasDailyModal() { return daily.modal(); }
	/**
	 * Restarts the entrance timing, replaces the backdrop motion, clears both hover transitions
	 * and tells MenuMusic the menu was entered.
	 */
	@Override public void method_49589() { entered = System.nanoTime(); backdrop = new TitleBackdropMotion(MenuBackdrop.selected(), MenuBackdrop::next); mascotHover.reset(); brandHover.reset(); MenuMusic.enter(); }

	@Override
	protected void method_25426() {
		// The rebuild re-adds every header button, so clearing first keeps stale buttons from
		// piling up in the header list.
		this.header.clear();
		int w = field_22787.method_22683().method_4486();
		int h = field_22787.method_22683().method_4502();
		this.uiScale = MenuBackdrop.scale(w, h);
		this.field_22789 = (int) (w / uiScale);
		this.field_22790 = (int) (h / uiScale);
		this.version = class_155.method_16673().comp_4025();
		// Serves as the source of the borrowed buttons and draws the footer strip. Its backdrop
		// hook is emptied so it cannot paint over this screen.
		this.vanilla = new class_442() {
			// the backdrop is drawn by this screen instead
			@Override
			public void method_57728(class_332 g, float tick) {}
		};
		this.vanilla.method_25423(field_22789, field_22790);
		if (splash == null) splash = field_22787.method_18095().method_18174();
		// Shifts every borrowed button by the same amount; a layout height of 480 gives 240 - 18 -
		// (120 + 48) = 54.
		int placementOffset = field_22790 / 2 - 18 - (field_22790 / 4 + 48);
		boolean nativeFriends = false;
		for (class_364 child : vanilla.method_25396()) {
			// Skips any child that is not a class_4185, and also skips class_7077 children.
			if (!(child instanceof class_4185 source) || child instanceof class_7077) continue;
			class_4185 target;
			if (child instanceof class_8662) {
				// The key is the translation key when the message is a class_2588, and otherwise
				// the lowercased text. The icon is picked by substring, and anything unmatched
				// falls back to SETTINGS.
				String key = source.method_25369().method_10851() instanceof class_2588 t
						? t.method_11022() : source.method_25369().getString().toLowerCase(Locale.ROOT);
				PixelIconButton.Icon icon = key.contains("language")
						? PixelIconButton.Icon.LANGUAGE
						: key.contains("accessibility")
						? PixelIconButton.Icon.LOCKER
						: key.contains("friends")
							? PixelIconButton.Icon.MINECRAFT_FRIENDS
							: PixelIconButton.Icon.SETTINGS;
				// Records that the borrowed buttons already offer friends, which suppresses this
				// screen's own friends icon further on.
				if (icon == PixelIconButton.Icon.MINECRAFT_FRIENDS) nativeFriends = true;
				target = new PixelIconButton(
						source.method_46426(),
						source.method_46427() + placementOffset,
						source.method_25368(),
						source.method_25364(),
						icon == PixelIconButton.Icon.LOCKER ? "Locker"
								: icon == PixelIconButton.Icon.MINECRAFT_FRIENDS ? "Minecraft Friends"
								: source.method_25369().getString(),
						icon,
						() -> {
							// The locker icon opens a PixelScreen instead of forwarding the press;
							// every other icon presses the source button.
							if (icon == PixelIconButton.Icon.LOCKER) field_22787.method_1507(PixelScreen.from(this, "locker"));
							else source.method_25306(null);
						});
			} else {
				target = new PixelButton(
						source.method_46426(),
						source.method_46427() + placementOffset,
						source.method_25368(),
						source.method_25364(),
						source.method_25369().getString(),
						false,
						() -> source.method_25306(null));
			}
			// Copies the source's field_22763 flag so the replacement keeps the original's state.
			target.field_22763 = source.field_22763;
			this.method_37063(target);
		}
		// Narrow buttons (24 units or less) are gathered so they can join the centered icon row.
		List<class_339> small = this.method_25396().stream()
				.filter(c -> c instanceof class_339 b && b.method_25368() <= 24)
				.map(c -> (class_339) c).toList();
		// The icon row sits 4 units below the bottom edge of the lowest wide widget (190 units or
		// more). A wide button at y 200 with height 20 puts the row at 224. With no wide widget,
		// the fallback is height / 2 + 60 + 4.
		int rowY = this.method_25396().stream()
				.filter(c -> c instanceof class_339 b && b.method_25368() >= 190)
				.mapToInt(c -> ((class_339) c).method_46427() + ((class_339) c).method_25364())
				.max().orElse(field_22790 / 2 + 60) + 4;
		// Mid-width buttons move to one row below the icon row.
		for (class_364 c : this.method_25396()) if (c instanceof class_339 b && b.method_25368() > 24 && b.method_25368() < 190) b.method_46419(rowY + 24);
		ArrayList<class_339> icons = new ArrayList<>();
		icons.add(this.method_37063(new PixelIconButton(0, rowY, 20, 20, "Inbox", PixelIconButton.Icon.MAIL, () -> field_22787.method_1507(new PixelScreen("inbox")))));
		if (!nativeFriends) icons.add(this.method_37063(new PixelIconButton(0, rowY, 20, 20, "Velredex Friends", PixelIconButton.Icon.FRIENDS, () -> field_22787.method_1507(new PixelScreen("friends")))));
		icons.addAll(small);
		icons.add(this.method_37063(new PixelIconButton(0, rowY, 20, 20, "Screenshots", PixelIconButton.Icon.SCREENSHOT, () -> field_22787.method_1507(new ScreenshotGalleryScreen(this)))));
		// Each icon is 20 wide with a 4-unit gap, so the row spans n * 24 - 4. Five icons in a
		// 427-wide layout span 116 and start at 155.
		int rowX = (field_22789 - (icons.size() * 24 - 4)) / 2;
		for (int i = 0; i < icons.size(); i++) { icons.get(i).method_46421(rowX + i * 24); icons.get(i).method_46419(rowY); }
		// The 12 rows subtracted are the footer strip that the vanilla instance draws at the
		// bottom.
		dailySpace = field_22790 - 12 - this.method_25396().stream().filter(c -> c instanceof class_339).mapToInt(c -> ((class_339) c).method_46427() + ((class_339) c).method_25364()).max().orElse(field_22790 - 75) - 4;
		// Music buttons use raw pixel positions because the header is rendered and hit-tested
		// without uiScale.
		header.add(this.method_37063(new PixelIconButton(10, 6, 20, 20, "Previous", PixelIconButton.Icon.PREVIOUS, () -> MenuMusic.skip(-1))));
		musicToggle = this.method_37063(new PixelIconButton(34, 6, 20, 20, "Pause / resume music", PixelIconButton.Icon.PAUSE, MenuMusic::toggle));
		header.add(musicToggle);
		header.add(this.method_37063(new PixelIconButton(58, 6, 20, 20, "Next", PixelIconButton.Icon.NEXT, () -> MenuMusic.skip(1))));
		// Navigation buttons go through this callback, which adds them both to the screen and to
		// the header, so they get header treatment.
		navigation = new MultiplayerNavigation(this, b -> header.add(this.method_37063(b)), false);
		// Positioned with the raw window width w, matching the header's unscaled space.
		navigation.position(w);
		brand = this.method_37063(new PixelIconButton(field_22789 - 47, field_22790 - 60, 39, 39, "Velredex Menu", PixelIconButton.Icon.BRAND, () -> field_22787.method_1507(new PixelScreen("home"))));
	}

	/**
	 * Returns an eased 0..1 value over 320 ms, starting delay ms after entered. With a delay of
	 * 100 and 260 ms elapsed, the input is (260 - 100) / 320 = 0.5 before easing. It returns 1
	 * when menu effects are off.
	 */
	private float progress(int delay) {
		return !MenuEffects.animated() ? 1.0F : Transition.ease(Math.max(0.0F, Math.min(1.0F, (System.nanoTime() - entered - delay * 1_000_000L) / 320_000_000.0F)));
	}

	@Override
	public void method_25394(class_332 g, int rawX, int rawY, float tick) {
		// Resets the shared opacity so a lower value from an earlier frame does not carry over.
		UiOpacity.value = 1.0F;
		g.method_51448().pushMatrix();
		g.method_51448().scale(uiScale, uiScale);
		int mouseX = (int) (rawX / uiScale);
		int mouseY = (int) (rawY / uiScale);
		double now = now();
		int titleCenterY = Math.max(80, field_22790 / 2 - 84);
		// Passes the mouse position normalized to -1..1, where the layout center maps to 0. When
		// the update returns true, the backdrop's new selection is stored.
		if (backdrop.update(now, mouseX * 2.0 / Math.max(1, field_22789) - 1.0, mouseY * 2.0 / Math.max(1, field_22790) - 1.0, backgroundAnimated())) MenuBackdrop.select(backdrop.selected());

		g.method_71048();
		g.method_25294(0, 0, field_22789, field_22790, 0xFF211238);
		g.method_44379(0, 0, field_22789, field_22790);
		// The stock backdrop is used when MenuBackdrop is disabled, the violet sky when the sky
		// mode is on, and the current photo otherwise.
		if (!MenuBackdrop.enabled()) method_57728(g, tick);
		else if (MenuBackdrop.sky()) VioletSky.render(g, field_22789, field_22790, MenuBackdrop.time());
		else MenuBackdrop.photo(g, field_22789, field_22790, backdrop.selected(), backdrop.x(), backdrop.y(), 0.0F);
		if (!MenuBackdrop.sky() && backdrop.dropping()) MenuBackdrop.fallingPhoto(g, field_22789, field_22790, backdrop, now);
		if (!MenuBackdrop.sky()) MenuBackdrop.tint(g, field_22789, field_22790);
		g.method_44380();
		if (MenuBackdrop.canCycle()) rope(g, mouseX, mouseY, now);

		// The title block fades in and slides down from 10 units above over the progress from the
		// start of the screen.
		if (field_22787.method_18506() instanceof class_425) entered = System.nanoTime();
		else { float p = progress(0); float old = UiOpacity.push(g, p); g.method_51448().pushMatrix(); g.method_51448().translate(0.0F, -10.0F * (1.0F - p));
			// Shadow pass, offset by 2 and 3 units with a translucent black tint, drawn under the
			// real title.
			g.method_25293(class_10799.field_56883, MINECRAFT_TITLE, field_22789 / 2 - 126, titleCenterY - 49, 0.0F, 0.0F, 256, 44, 1280, 220, 1280, 220, 0x80000000);
			g.method_25302(class_10799.field_56883, MINECRAFT_TITLE, field_22789 / 2 - 128, titleCenterY - 52, 0.0F, 0.0F, 256, 44, 1280, 220, 1280, 220);
			g.method_51448().pushMatrix(); g.method_51448().translate(field_22789 / 2.0F, titleCenterY - 9 + Branding.wordmarkHeight(88) / 2.0F); PixelStyle.titleWordmark(g, -44, -Branding.wordmarkHeight(88) / 2, 88); g.method_51448().popMatrix();
			// The splash is skipped when that option's value is true.
			if (splash != null && !((Boolean) field_22787.field_1690.method_54581().method_41753())) { g.method_71048(); g.method_51448().pushMatrix(); g.method_51448().translate(4.0F, titleCenterY - 7 - 69); splash.method_51453(g, field_22789, field_22793, 1.0F); g.method_51448().popMatrix(); }
			g.method_51448().popMatrix(); UiOpacity.pop(g, old); }
		// The mascot size is 20% of the height, clamped to 64..88; a height of 300 gives 60, which
		// becomes 64. It slides up from below by size + 6.
		int size = Math.min(88, Math.max(64, field_22790 * 20 / 100)); int x = 6; int y = field_22790 - size - 19; float p = progress(100); float old = UiOpacity.push(g, p); g.method_51448().pushMatrix(); g.method_51448().translate(0.0F, (size + 6) * (1.0F - p));
		// The hover box uses the drawn width size * 108 / 135 to keep the texture's aspect ratio.
		// Hovering is ignored while the daily modal is open.
		float mh = mascotHover.update(!daily.modal() && mouseX >= x && mouseX < x + size * 108 / 135 && mouseY >= y && mouseY < y + size, System.nanoTime(), MenuEffects.animated()); if (MenuEffects.animated()) hoverPose(g, x + size * 0.4F, y + size * 0.6F, mh, now, -1.0F);
		g.method_25293(class_10799.field_56883, MASCOT, x + 2, y + 3, 0.0F, 0.0F, size * 108 / 135, size, 108, 135, 108, 135, 0x85000000);
		// Shrinks the version text to fit 30/135 of the mascot size, and never scales it above 1.
		g.method_25302(class_10799.field_56883, MASCOT, x, y, 0.0F, 0.0F, size * 108 / 135, size, 108, 135, 108, 135); float textScale = Math.min(1.0F, size * 30.0F / 135.0F / Math.max(1, field_22793.method_1727(version))); g.method_51448().pushMatrix(); g.method_51448().translate(x + size * 87.0F / 135.0F, y + size * 40.0F / 135.0F); g.method_51448().scale(textScale, textScale); g.method_51433(field_22793, version, -field_22793.method_1727(version) / 2, -4, 0xFFFFFFFF, true); g.method_51448().popMatrix(); g.method_51448().popMatrix(); UiOpacity.pop(g, old);
		musicToggle.icon(MenuMusic.paused() ? PixelIconButton.Icon.PLAY : PixelIconButton.Icon.PAUSE);
		for (class_364 child : this.method_25396()) if (child instanceof class_339 widget) {
			// Header widgets undo uiScale and receive raw mouse coordinates, which keeps them the
			// same pixel size at any scale.
			if (header.contains(widget)) { g.method_51448().pushMatrix(); g.method_51448().scale(1.0F / uiScale, 1.0F / uiScale); widget.method_25394(g, rawX, rawY, tick); g.method_51448().popMatrix(); continue; }
			// The brand waits 140 ms. Other widgets wait 40 ms plus their distance below height /
			// 2 - 12, so at height 240 a widget at y 150 waits 40 + 42 = 82 ms.
			int delay = widget == brand ? 140 : 40 + Math.max(0, widget.method_46427() - (field_22790 / 2 - 12));
			// The brand rises from the bottom edge; every other widget rises 10 units.
			float amount = progress(delay); old = UiOpacity.push(g, amount); g.method_51448().pushMatrix(); g.method_51448().translate(0.0F, (widget == brand ? field_22790 - widget.method_46427() : 10) * (1.0F - amount));
			if (widget == brand) { float bh = brandHover.update(!daily.modal() && mouseX >= brand.method_46426() && mouseX < brand.method_46426() + brand.method_25368() && mouseY >= brand.method_46427() && mouseY < brand.method_46427() + brand.method_25364(), System.nanoTime(), MenuEffects.animated()); if (MenuEffects.animated()) hoverPose(g, brand.method_46426() + 19.5F, brand.method_46427() + 19.5F, bh, now, 1.0F); }
			if (widget == brand) g.method_25293(class_10799.field_56883, class_2960.method_60655("velredex", "textures/icon.png"), brand.method_46426() + 2, brand.method_46427() + 3, 0.0F, 0.0F, 39, 39, 70, 70, 70, 70, 0x85000000);
			widget.method_25394(g, mouseX, mouseY, tick); g.method_51448().popMatrix(); UiOpacity.pop(g, old);
		}
		// Music text is drawn in raw coordinates next to the unscaled header.
		g.method_51448().pushMatrix(); g.method_51448().scale(1.0F / uiScale, 1.0F / uiScale); g.method_51433(field_22793, MenuMusic.status(), 10, 32, 0xFFCCCCCC, true); g.method_51433(field_22793, MenuMusic.title(), 10, 43, 0xFFFFFFFF, true); if (!daily.modal()) PixelIconButton.drawTooltips(g, header, rawX, rawY, g.method_51421(), g.method_51443()); g.method_51448().popMatrix();
		// Only the bottom 12 rows of the vanilla instance are shown.
		g.method_44379(0, field_22790 - 12, field_22789, field_22790); vanilla.method_25394(g, mouseX, mouseY, tick); g.method_44380();
		// The daily widget is drawn after everything else, and body tooltips are hidden while its
		// modal is open. The final pop closes the uiScale push made at the start.
		daily.render(g, field_22789, field_22790, dailySpace, mouseX, mouseY); if (!daily.modal()) PixelIconButton.drawTooltips(g, this.method_25396().stream().filter(c -> !header.contains(c)).toList(), mouseX, mouseY, field_22789, field_22790); daily.overlay(g); g.method_51448().popMatrix();
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubleClick) {
		// Clicks are swallowed until the brand's entrance finishes, 140 + 320 ms after entry.
		if (progress(140) < 1.0F) return true;
		// The daily widget gets left clicks first, and an open modal blocks every other target.
		if (click.method_74245() == 0 && daily.click(click.comp_4798() / uiScale, click.comp_4799() / uiScale)) return true;
		if (daily.modal()) return true;
		if (navigation.mouseClicked(click, doubleClick)) return true;
		// Header hits are dispatched with the raw click, matching the header's coordinate space.
		if (headerAt(click.comp_4798(), click.comp_4799())) return super.method_25402(click, doubleClick);
		// A left click on the rope starts a pull only when the backdrop accepts it, and the
		// ratchet starts from the current pull.
		if (click.method_74245() == 0 && ropeHit(click.comp_4798() / uiScale, click.comp_4799() / uiScale) && backdrop.begin(click.comp_4799() / uiScale, now())) { ratchet.begin(backdrop.pull(), now()); return true; }
		class_11909 scaled = new class_11909(click.comp_4798() / uiScale, click.comp_4799() / uiScale, click.comp_4800());
		// Clicks on the footer strip go to the vanilla instance.
		if (scaled.comp_4799() >= field_22790 - 12) return vanilla.method_25402(scaled, doubleClick);
		// Header buttons that are on are turned off during the scaled dispatch, so scaled
		// coordinates cannot hit their raw-positioned bounds. The finally block turns back on only
		// those same buttons, even when dispatch throws.
		List<class_339> idle = header.stream().filter(b -> b.field_22763).toList();
		idle.forEach(b -> b.field_22763 = false);
		try { return super.method_25402(scaled, doubleClick); } finally { idle.forEach(b -> b.field_22763 = true); }
	}
	/**
	 * While dragging, the ratchet returns a positive pitch at each step, which plays a quiet click
	 * when UI sounds are on. Other drags are rescaled into layout units.
	 */
	@Override public boolean method_25403(class_11909 click, double x, double y) { if (backdrop.dragging()) { double t = now(); backdrop.drag(click.comp_4799() / uiScale, t); float pitch = ratchet.move(backdrop.pull(), t); if (pitch > 0.0F && PixoClient.config().profile().uiSounds) field_22787.method_1483().method_4873(class_1109.method_4757((class_3414) class_3417.field_15015.comp_349(), pitch, 0.045F)); return true; } return super.method_25403(new class_11909(click.comp_4798() / uiScale, click.comp_4799() / uiScale, click.comp_4800()), x / uiScale, y / uiScale); }
	/**
	 * Releasing the rope plays the flush sound, and when the backdrop is no longer busy the new
	 * selection is stored at once.
	 */
	@Override public boolean method_25406(class_11909 click) { navigation.outsideClick(click.comp_4798(), click.comp_4799()); if (headerAt(click.comp_4798(), click.comp_4799())) return super.method_25406(click); if (click.method_74245() == 0 && backdrop.dragging()) { if (backdrop.release(now(), backgroundAnimated())) { playFlush(); if (!backdrop.busy()) MenuBackdrop.select(backdrop.selected()); } return true; } return super.method_25406(new class_11909(click.comp_4798() / uiScale, click.comp_4799() / uiScale, click.comp_4800())); }
	/**
	 * The daily widget sees keys first.
	 */
	@Override public boolean method_25404(class_11908 input) { if (daily.key(input)) return true; return super.method_25404(input); }
	/**
	 * Left empty because method_25394 draws the whole background itself.
	 */
	@Override public void method_25420(class_332 g, int mouseX, int mouseY, float tick) {}
	/**
	 * Stops the previous flush before starting a new one, so repeated pulls never stack sounds.
	 */
	private void playFlush() { if (!PixoClient.config().profile().uiSounds) return; if (flushSound != null) field_22787.method_1483().method_4870(flushSound); flushSound = class_1109.method_4757(class_3414.method_47908(class_2960.method_60655("velredex", "menu.flush")), 1.0F, 0.65F); field_22787.method_1483().method_4873(flushSound); }
	/**
	 * A drop still in flight is committed to its incoming backdrop before cancelling, so the
	 * chosen backdrop is kept.
	 */
	@Override public void method_25432() { if (flushSound != null) field_22787.method_1483().method_4870(flushSound); daily.close(); if (backdrop.dropping()) MenuBackdrop.select(backdrop.incoming()); backdrop.cancel(); super.method_25432(); }
	@Override public boolean method_25422() { return false; }
	/**
	 * The hit box is a 32-unit strip near the right edge whose bottom grows with the current pull.
	 * Taking the hover path through here also disables the rope while the backdrop is busy.
	 */
	private boolean ropeHit(double x, double y) { return MenuBackdrop.canCycle() && !backdrop.busy() && x >= field_22789 - 42 && x <= field_22789 - 10 && y >= 44.0 && y <= 101.0 + backdrop.pull(); }
	/**
	 * Only visible header buttons count, tested against raw coordinates.
	 */
	private boolean headerAt(double x, double y) { return header.stream().anyMatch(b -> b.field_22764 && x >= b.method_46426() && x < b.method_46426() + b.method_25368() && y >= b.method_46427() && y < b.method_46427() + b.method_25364()); }
	/**
	 * The rope follows the backdrop's offset: the cord runs from -100 to 47 with tick marks every
	 * 5 units from -80, and the handle spans 45..62.
	 */
	private void rope(class_332 g, int mx, int my, double now) { float offset = (float) backdrop.ropeOffset(now); float cx = field_22789 - 26;
	boolean hover = ropeHit(mx, my); int rope = !hover && !backdrop.dragging() ? 0xFFE5C894 : 0xFFF8D58A; g.method_51448().pushMatrix(); g.method_51448().translate(cx, offset + 36.0F); g.method_25294(-2, -100, 2, 47, 0xFF3B2941); g.method_25294(-1, -100, 1, 47, rope); for (int i = -80; i < 47; i += 5) g.method_25294(-1, i, 1, i + 1, 0xFF9B7650); g.method_25294(-5, 45, 5, 62, 0xFF24132E); g.method_25294(-4, 46, 4, 61, 0xFF65308E); g.method_25294(-3, 47, 3, 59, hover ? 0xFFC08AE8 : 0xFFAA69D6); g.method_25294(-3, 47, -1, 58, 0xFFDBC0F3); g.method_25294(-3, 59, 3, 61, rope); g.method_51448().popMatrix(); if (hover && !backdrop.dragging()) PixelIconButton.drawTooltip(g, "Pull to change background", mx, my, field_22789, field_22790); }
	/**
	 * Mouse movement is rescaled into layout units before it reaches the widgets.
	 */
	@Override public void method_16014(double x, double y) { super.method_16014(x / uiScale, y / uiScale); }
}
