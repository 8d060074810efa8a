/*
 * Builds and lays out a menu's top bar: an account button whose dropdown offers refreshing or
 * switching the account, a row of social-link buttons, and a mini-games button. The constructor
 * hands every button to the screen through the add callback. position() then places them for a
 * screen width and returns the height the bar uses. The two dropdown buttons draw nothing in the
 * normal widget pass; the screen calls renderDropdown() afterwards so they draw on a later
 * stratum, sliding and fading with the dropdown transition. Clicks routed through mouseClicked()
 * give the open dropdown priority, and a click elsewhere closes it.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class MultiplayerNavigation {
	/**
	 * LABELS, ICONS and URLS are read by the same index, so they must keep the same length and
	 * order.
	 */
	private static final String[] LABELS = {"Discord", "Website", "YouTube", "Instagram", "TikTok", "X"};
	private static final String[] ICONS = {"social_discord", "social_web", "social_youtube", "social_instagram", "social_tiktok", "social_x"};
	private static final String[] URLS = {
		"https://discord.gg/example",
		"https://studio.example/",
		"https://www.youtube.com/@examplestudio",
		"https://www.instagram.com/examplestudio/",
		"https://www.tiktok.com/@examplestudio",
		"https://x.com/examplestudio"
	};
	private final List<NavButton> buttons = new ArrayList<>();
	private final AccountButton account;
	private final NavButton refresh, change, games;
	/**
	 * Animates the dropdown open and closed; read only through dropdownAmount(), which feeds it
	 * the expanded flag and the current time.
	 */
	private final Transition dropdown = new Transition(160);
	private final Screen origin;
	/**
	 * True while an account refresh is in flight; blocks a second refresh and disables both
	 * dropdown actions.
	 */
	private boolean busy;

	public boolean expanded() {
		return account.expanded;
	}

	private float dropdownAmount() {
		return dropdown.update(account.expanded, System.nanoTime(), MenuEffects.animated());
	}

	private void toggleAccount() {
		account.expanded = !account.expanded;
		updateDropdown();
	}

	private void updateDropdown() {
		// The actions stay visible while the closing animation is above 0.001 so they can fade
		// out, but they are active only while expanded; refresh also needs no loaded level and no
		// connection.
		boolean shown = account.expanded || dropdownAmount() > 0.001F;
		refresh.visible = shown;
		change.visible = shown;
		refresh.active = account.expanded && !busy && Minecraft.getInstance().level == null
			&& Minecraft.getInstance().getConnection() == null;
		change.active = account.expanded && !busy;
	}

	/**
	 * Closes the dropdown for a click outside the account button and both actions; inside() treats
	 * hidden buttons as never hit.
	 */
	public void outsideClick(double x, double y) {
		if (account.expanded && !inside(account, x, y) && !inside(refresh, x, y) && !inside(change, x, y)) toggleAccount();
	}

	public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
		// The account button gets the click first. While expanded, a click on an inactive action
		// is still consumed (returns true) so it never reaches widgets underneath.
		if (inside(account, event.x(), event.y())) return account.mouseClicked(event, twice);
		if (account.expanded) for (NavButton button : List.of(refresh, change)) {
			if (inside(button, event.x(), event.y())) {
				if (button.active) button.mouseClicked(event, twice);
				return true;
			}
		}
		outsideClick(event.x(), event.y());
		return false;
	}

	public static void renderDropdown(Screen screen, GuiGraphicsExtractor g, int mx, int my, float delta) {
		// Nothing is drawn while the title screen shows its daily modal.
		if (screen instanceof PixoTitleScreen title && title.hasDailyModal()) return;
		for (GuiEventListener child : screen.children()) {
			if (child instanceof DropdownButton button && button.visible) button.renderOverlay(g, mx, my, delta);
		}
	}

	/**
	 * Bounds are half-open: a point at exactly getX() + getWidth() counts as outside.
	 */
	private static boolean inside(Button b, double x, double y) {
		return b.visible && x >= b.getX() && x < b.getX() + b.getWidth()
			&& y >= b.getY() && y < b.getY() + b.getHeight();
	}

	/**
	 * The back runnable is not used; social links are always enabled here.
	 */
	public MultiplayerNavigation(Screen origin, Runnable back, Consumer<Button> add) {
		this(origin, add, true);
	}

	/**
	 * Buttons are registered in order: account, refresh, change, social links, then games.
	 */
	public MultiplayerNavigation(Screen origin, Consumer<Button> add, boolean social) {
		this.origin = origin;
		account = new AccountButton(this::toggleAccount);
		refresh = new DropdownButton("Refresh account", "refresh", this::refreshCurrent);
		change = new DropdownButton("Switch account", "profiles", () -> {
			account.expanded = false;
			updateDropdown();
			Minecraft.getInstance().gui.setScreen(new AccountsScreen(origin, false));
		});
		// Both actions start hidden and inactive until the dropdown opens.
		refresh.visible = change.visible = false;
		refresh.active = change.active = false;
		add.accept(account);
		add.accept(refresh);
		add.accept(change);
		for (int i = 0; social && i < LABELS.length; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int index = i;
			NavButton button = new NavButton(LABELS[i], ICONS[i], URLS[i], () -> Util.getPlatform().openUri(URI.create(URLS[index])));
			buttons.add(button);
			add.accept(button);
		}
		games = new NavButton("Mini games", "controller", "Flappy Lynx and Snake", () -> Minecraft.getInstance().gui.setScreen(new ArcadeScreen(origin)));
		add.accept(games);
	}

	private final class DropdownButton extends NavButton {
		DropdownButton(String label, String icon, Runnable action) {
			super(label, icon, label, action);
			// Removes the tooltip the NavButton constructor set.
			setTooltip(null);
		}

		@Override
		public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
		}

		private void renderOverlay(GuiGraphicsExtractor g, int mx, int my, float delta) {
			float amount = dropdownAmount();
			// Once fully closed, the button hides and deactivates itself so it stops taking input.
			if (!account.expanded && amount < 0.001F) {
				visible = false;
				active = false;
				return;
			}
			g.nextStratum();
			g.pose().pushMatrix();
			// Slides up by up to 4 units as the amount falls; e.g. amount 0.5 shifts it by -2.
			g.pose().translate(0, -4 * (1 - amount));
			float old = UiOpacity.push(g, amount);
			super.extractContents(g, mx, my, delta);
			float hover = MenuEffects.hover("account-action:" + System.identityHashCode(this), isHovered());
			// The label starts 23 units in, past the icon, and is trimmed to the width minus 29.
			PixelStyle.text(g, TextCache.trim(Minecraft.getInstance().font, getMessage().getString(), getWidth() - 29), getX() + 23, getY() + 7, UiTheme.buttonText(false, active, hover));
			UiOpacity.pop(g, old);
			g.pose().popMatrix();
		}
	}

	private void refreshCurrent() {
		// Ignores presses while a refresh is running; busy is set before the async call so
		// repeated clicks cannot start another.
		if (busy) return;
		busy = true;
		refresh.setMessage(Component.literal("Refreshing..."));
		updateDropdown();
		// Completion runs on the client thread through execute, which restores the label and
		// dropdown state; on error the accounts screen opens only if the user is still on the
		// origin screen.
		SharedAccounts.refresh(SharedAccounts.currentId()).whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
			busy = false;
			refresh.setMessage(Component.literal("Refresh account"));
			updateDropdown();
			if (error != null && Minecraft.getInstance().gui.screen() == origin) {
				Minecraft.getInstance().gui.setScreen(new AccountsScreen(origin, SharedAccounts.message(error)));
			}
		}));
	}

	public int position(int width) {
		return position(width, 6);
	}

	public int position(int width, int inset) {
		// Account width is the name width plus 48, clamped to 132–152; e.g. a name 100 wide gives
		// 148, one 120 wide gives 152.
		int aw = Math.min(152, Math.max(132, Minecraft.getInstance().font.width(Minecraft.getInstance().getUser().getName()) + 48));
		account.setPosition(width - aw - inset, 6);
		account.setWidth(aw);
		// Games sits 24 left of the account button; the two actions stack below it at y 29 and 53,
		// matching its width.
		games.setPosition(account.getX() - 24, 6);
		refresh.setPosition(account.getX(), 29);
		refresh.setWidth(aw);
		change.setPosition(account.getX(), 53);
		change.setWidth(aw);
		updateDropdown();
		int x = 6;
		int y = 6;
		for (NavButton button : buttons) {
			int w = 20;
			// Social buttons are 20 wide with a 4 gap, flowing from x 6 and wrapping 24 lower when
			// the next would reach within 6 of the games button; the first button in a row never
			// wraps.
			if (x > 6 && x + w > games.getX() - 6) {
				x = 6;
				y += 24;
			}
			button.setPosition(x, y);
			button.setWidth(w);
			x += w + 4;
		}
		// Returns the last row's top plus 38, e.g. 44 for a single row.
		return y + 38;
	}

	private static final class AccountButton extends NavButton {
		/**
		 * Dropdown open flag; flipped by toggleAccount and read by the outer class for visibility,
		 * input and animation.
		 */
		boolean expanded;

		AccountButton(Runnable action) {
			super("Account: " + Minecraft.getInstance().getUser().getName(), "profile", "Current account", action);
		}

		@Override
		public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			UiTheme.sync();
			UiTheme.button(g, getX(), getY(), width, height, expanded, isHovered(), active);
			MenuProfile.face(g, getX() + 3, getY() + (height - 16) / 2, 16);
			Font font = Minecraft.getInstance().font;
			float hover = MenuEffects.hover("account-label:" + System.identityHashCode(this), isHovered());
			int ink = UiTheme.buttonText(expanded, active, hover);
			String name = TextCache.trim(font, Minecraft.getInstance().getUser().getName(), width - 42);
			PixelStyle.text(g, name, getX() + 23, getY() + (height - font.lineHeight) / 2, ink);
			// Draws a two-column divider 21 units from the right edge, then a 4-row arrow whose
			// rows narrow from 7 to 1 pixel; expanded reverses the row order so the arrow flips.
			int x = getX() + width - 21;
			g.fill(x, getY() + 2, x + 1, getY() + height - 2, -14145496);
			g.fill(x + 1, getY() + 2, x + 2, getY() + height - 2, UiTheme.dark() ? -10066330 : -986896);
			x += 7;
			int y = getY() + (height - 4) / 2;
			for (int index = 0; index < 4; index++) {
				int row = expanded ? 3 - index : index;
				g.fill(x + index, y + row, x + 7 - index, y + row + 1, ink);
			}
		}
	}

	public static class NavButton extends Button {
		private final String icon;

		NavButton(String label, String icon, String tip, Runnable action) {
			// Each press runs the action and then plays the tab sound; playDownSound is overridden
			// empty so the default click sound does not also play.
			super(0, 0, 20, 20, Component.literal(label), b -> {
				action.run();
				UiSounds.tab();
			}, DEFAULT_NARRATION);
			this.icon = icon;
			setTooltip(Tooltip.create(Component.literal(label + "\n" + tip)));
		}

		@Override
		public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			UiTheme.sync();
			UiTheme.button(g, getX(), getY(), width, height, false, isHovered(), active);
			// A square button centres its 16-pixel icon; a wider one places it 4 units from the
			// left edge.
			PixelStyle.icon(g, icon, getX() + (width == height ? (width - 16) / 2 : 4), getY() + (height - 16) / 2, 2, -1);
		}

		@Override
		public void playDownSound(SoundManager soundManager) {
		}
	}

}
