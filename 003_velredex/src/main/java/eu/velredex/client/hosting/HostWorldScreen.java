/*
 * Modal screen that configures and controls hosting of the running world through HostingService,
 * with an invite list of accepted friends from AccountService. method_25426 rebuilds all widgets
 * from current service state, either the setup controls or the live address and stop controls, and
 * method_25393 reruns it whenever either service's revision changes. Drawing and mouse input share
 * one transform: a ModalMetrics scale plus an 8-unit slide tied to the open/close animation.
 * Closing only records a time; the parent screen is shown once the fade-out in method_25393
 * completes.
 */
package eu.velredex.client.hosting;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.ModalMetrics;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixelToggle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_1267;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_526;
import net.minecraft.class_5481;

/** Screen for sharing the current singleplayer world over the local network or the internet. */
public final class HostWorldScreen extends class_437 {
	/**
	 * Virtual window size; widget coordinates are relative to left/top and drawn under the scale.
	 */
	private static final int W = 520;
	private static final int H = 292;
	private final class_437 parent;
	private int left;
	private int top;
	/**
	 * Friend list page, four friends per page.
	 */
	private int page;
	private float scale = 1F;
	private class_1934 mode = class_1934.field_9215;
	private boolean commands;
	/**
	 * Mode and difficulty are seeded from the world only on the first init, so later rebuilds keep
	 * the player's choices.
	 */
	private boolean initialized;
	private boolean internetMode = true;
	/**
	 * Slider range is 2 to 32, counting the host.
	 */
	private int players = 8;
	private class_1267 difficulty = class_1267.field_5802;
	/**
	 * Revisions seen at the last rebuild; method_25393 rebuilds when the services report newer
	 * ones.
	 */
	private long hostingRevision = -1;
	private long accountRevision = -1;
	private final long entered = System.nanoTime();
	/**
	 * Zero while open; otherwise the nanoTime at which the close animation began.
	 */
	private long closedAt;
	private String hint = "";
	/**
	 * nanoTime after which hint is cleared.
	 */
	private long hintUntil;

	public HostWorldScreen(class_437 parent) {
		super(class_2561.method_43470("Host world"));
		this.parent = parent;
	}

	private PixelButton add(int x, int y, int w, String label, boolean accent, Runnable action) {
		return method_37063(new PixelButton(left + x, top + y, w, 22, label, accent, action));
	}

	private PixelIconButton icon(int x, int y, String label, PixelIconButton.Icon icon, Runnable action) {
		return method_37063(new PixelIconButton(left + x, top + y, 22, 22, label, icon, action));
	}

	@Override
	protected void method_25426() {
		ModalMetrics metrics = ModalMetrics.of(field_22789, field_22790, W, H);
		left = metrics.left();
		top = metrics.top();
		scale = metrics.scale();
		hostingRevision = HostingService.revision();
		accountRevision = AccountService.revision();
		icon(W - 32, 7, "Close", PixelIconButton.Icon.CLOSE, this::method_25419);
		// Without a running world, only the close icon and a button to pick a world are offered.
		if (field_22787.method_1576() == null) {
			add(140, 155, 240, "Choose a singleplayer world", true, () -> field_22787.method_1507(new class_526(this)));
			return;
		}
		if (!initialized) { // Seed the choices from the world once per screen.
			initialized = true;
			mode = field_22787.method_1576().method_27728().method_210();
			difficulty = field_22787.method_1576().method_27728().method_207();
		}
		if (!HostingService.active()) {
			add(16, 88, 110, "Mode: " + mode.method_8381(), false, () -> {
				// Cycles through the four modes by id; id 3 wraps to 0.
				mode = class_1934.method_8384((mode.method_8379() + 1) % 4);
				method_41843();
			}).icon("world");
			add(132, 88, 110, difficulty.method_5463().getString(), false, () -> {
				difficulty = class_1267.method_5462((difficulty.method_5461() + 1) % 4);
				method_41843();
			}).icon("shield").field_22763 = !field_22787.method_1576().method_27728().method_197();
			method_37063(new class_357(left + 16, top + 122, 226, 22,
					class_2561.method_43470("Players: " + players + " (including you)"), (players - 2) / 30.0D) {
				@Override protected void method_25346() {
					method_25355(class_2561.method_43470("Players: " + players + " (including you)"));
				}
				@Override protected void method_25344() {
					// Slider value 0.5 gives 2 + 15 = 17 players.
					players = 2 + (int) Math.round(field_22753 * 30.0D);
					method_25346();
				}
			});
			method_37063(new PixelToggle(left + 16, top + 154, 226, 22, "Allow cheats for guests", () -> commands, () -> commands = !commands));
			add(16, 184, 226, internetMode ? "Internet" : "Local network", false, () -> {
				internetMode = !internetMode;
				method_41843();
			}).icon("world");
			add(16, 216, 226, "Start hosting", true, () -> {
				// The LAN server is always started; internet sharing is added on top when
				// selected.
				HostingService.startLan(mode, commands, difficulty, players);
				if (internetMode) HostingService.startInternet();
				method_41843();
			}).icon("play").field_22763 = (!internetMode || AccountService.connected()) && !HostingService.busy();
		} else {
			icon(220, 84, "Copy world address", PixelIconButton.Icon.COPY, () -> {
				field_22787.field_1774.method_1455(HostingService.address());
				hint = "World address copied.";
				hintUntil = System.nanoTime() + 2_000_000_000L;
			}).field_22763 = !HostingService.address().isEmpty();
			if (HostingService.multipleAddresses()) icon(220, 113, "Next local address", PixelIconButton.Icon.NEXT, HostingService::nextAddress);
			// Label and action are chosen by the same test: share when neither shared nor busy,
			// otherwise stop.
			PixelButton inviteAction = add(16, 154, 226, !HostingService.internet() && !HostingService.busy() ? "Share over internet" : "Stop internet sharing", true, () -> {
				if (!HostingService.internet() && !HostingService.busy()) HostingService.startInternet(); else HostingService.stopInternet();
				method_41843();
			});
			// Stays enabled while signed out if something is shared or pending, so it can still be
			// stopped.
			inviteAction.field_22763 = AccountService.connected() || HostingService.internet() || HostingService.busy();
			add(16, 187, 226, "Stop sharing", false, () -> {
				HostingService.stop();
				method_41843();
			}).icon("cancel");
		}
		List<AccountService.Friend> friends = AccountService.state().friends().stream().filter(AccountService.Friend::accepted).toList();
		// Keeps the page valid after the list shrinks: 9 friends allow pages 0 to 2, and 0 friends
		// give page 0.
		page = Math.clamp(page, 0, Math.max(0, (friends.size() - 1) / 4));
		for (int i = page * 4; AccountService.connected() && i < Math.min(friends.size(), page * 4 + 4); i++) {
			AccountService.Friend friend = friends.get(i);
			// Rows are 36 units apart starting at 83, matching the rows drawn in method_25394.
			int y = 83 + (i - page * 4) * 36;
			icon(W - 42, y, "Invite " + friend.name(), PixelIconButton.Icon.ADD_FRIEND, () -> {
				HostingService.invite(friend.uuid());
				hint = "Sending invitation...";
				// The long hint keeps the info line on account status while the invitation is
				// sent.
				hintUntil = System.nanoTime() + 15_000_000_000L;
			}).field_22763 = HostingService.active() && !HostingService.address().isEmpty() && AccountService.hostingSupported() && !AccountService.mutationPending();
		}
		if (AccountService.connected() && friends.size() > 4) {
			icon(W - 76, H - 59, "Previous friends", PixelIconButton.Icon.PREVIOUS, () -> {
				page--;
				method_41843();
			}).field_22763 = page > 0;
			icon(W - 42, H - 59, "Next friends", PixelIconButton.Icon.NEXT, () -> {
				page++;
				method_41843();
			}).field_22763 = (page + 1) * 4 < friends.size();
		}
	}

	private float progress() {
		// Without animation, progress jumps straight to 0 on close so the next tick leaves the
		// screen.
		if (!MenuEffects.animated()) return closedAt == 0 ? 1F : 0F;
		long now = System.nanoTime();
		// Eases in over 220 ms after opening and out over 160 ms after closing.
		return closedAt == 0
				? Transition.ease(Math.clamp((now - entered) / 220_000_000F, 0F, 1F))
				: 1F - Transition.ease(Math.clamp((now - closedAt) / 160_000_000F, 0F, 1F));
	}

	@Override public void method_25393() {
		if (closedAt != 0) {
			// HostingService is no longer ticked during the fade-out.
			if (progress() <= 0F) field_22787.method_1507(parent);
			return;
		}
		HostingService.tick(field_22787);
		if (System.nanoTime() >= hintUntil) hint = "";
		// A hosting change also drops the hint; each rebuild records the current revisions again.
		if (hostingRevision != HostingService.revision()) {
			hint = "";
			method_41843();
		} else if (accountRevision != AccountService.revision()) method_41843();
	}

	@Override
	public void method_25394(class_332 g, int mx, int my, float delta) {
		UiTheme.sync();
		float p = progress();
		// Backdrop alpha grows with progress, up to 38, placed in the top byte of the colour.
		g.method_25294(0, 0, field_22789, field_22790, (int) (38 * p) << 24);
		g.method_51448().pushMatrix();
		g.method_51448().scale(scale, scale);
		float opacity = UiOpacity.push(g, p);
		// The window slides up 8 units into place as it opens.
		float shift = (1F - p) * 8F;
		g.method_51448().translate(0F, shift);
		UiTheme.window(g, left, top, W, H);
		PixelStyle.text(g, "Host world", left + 14, top + 14, UiTheme.heading());
		if (field_22787.method_1576() == null) {
			PixelStyle.center(g, "Open a singleplayer world to host it.", left + W / 2, top + 100, PixelStyle.WHITE);
		} else {
			PixelStyle.text(g, TextCache.trim(field_22793, field_22787.method_1576().method_27728().method_150(), 224), left + 16, top + 50, PixelStyle.WHITE);
			PixelStyle.text(g, HostingService.internet() ? "Internet \u00b7 hosted on your PC"
					: HostingService.active() ? "Local network" : "Your world, your computer", left + 16, top + 67, PixelStyle.MUTED);
			if (HostingService.active()) {
				PixelStyle.box(g, left + 16, top + 84, 198, 23, PixelStyle.SURFACE, PixelStyle.LINE);
				PixelStyle.text(g, TextCache.trim(field_22793, HostingService.address().isEmpty() ? "Connecting..." : HostingService.address(), 184),
						left + 22, top + 92, PixelStyle.WHITE);
				wrap(g, "Share the address or invite a friend. Use the same Minecraft version.", left + 16, top + 115, 194, 3);
			}
			if (!AccountService.connected()) wrap(g, "Sign in for internet hosting; LAN works offline.", left + 16, top + 244, 226, 2);
			else wrap(g, "The world runs on this PC while you play.", left + 16, top + 244, 226, 2);
			PixelStyle.box(g, left + 256, top + 44, 250, 216, PixelStyle.SURFACE, PixelStyle.LINE);
			PixelStyle.text(g, "Invite friends", left + 268, top + 56, PixelStyle.WHITE);
			List<AccountService.Friend> friends = AccountService.state().friends().stream().filter(AccountService.Friend::accepted).toList();
			for (int i = page * 4; AccountService.connected() && i < Math.min(friends.size(), page * 4 + 4); i++) {
				AccountService.Friend friend = friends.get(i);
				int y = top + 83 + (i - page * 4) * 36;
				FriendHeads.draw(g, friend.uuid(), friend.name(), !friend.online(), left + 268, y, 22);
				PixelStyle.text(g, TextCache.trim(field_22793, friend.name(), 168), left + 298, y + 2, PixelStyle.WHITE);
				PixelStyle.text(g, friend.online() ? "Online" : "Offline", left + 298, y + 14, PixelStyle.MUTED);
			}
			if (friends.isEmpty()) wrap(g, AccountService.connected() ? "Add a Velredex friend to invite them here." : "Sign in to view your friends.",
					left + 270, top + 102, 218, 4);
			// Priority: pending account change, then account status while sending an invite, then
			// any other hint, else hosting status.
			String info = AccountService.mutationPending() ? AccountService.status()
					: hint.startsWith("Sending") ? AccountService.status() : hint.isEmpty() ? HostingService.status() : hint;
			PixelStyle.text(g, TextCache.trim(field_22793, info, W - 30), left + 15, top + H - 18, PixelStyle.MUTED);
		}
		// The mouse is mapped into the same scaled and shifted space so hover and tooltips line up
		// with the widgets.
		int x = (int) (mx / scale);
		int y = (int) (my / scale - shift);
		super.method_25394(g, x, y, delta);
		PixelIconButton.drawTooltips(g, method_25396(), x, y, (int) (field_22789 / scale), (int) (field_22790 / scale));
		UiOpacity.pop(g, opacity);
		g.method_51448().popMatrix();
	}

	/**
	 * Draws at most max wrapped lines, 12 units apart, in the muted colour.
	 */
	private void wrap(class_332 g, String value, int x, int y, int w, int max) {
		int row = 0;
		for (class_5481 line : field_22793.method_1728(class_2561.method_43470(value), w)) {
			if (row >= max) break;
			g.method_51430(field_22793, line, x, y + 12 * row++, PixelStyle.MUTED, PixelStyle.textShadow(PixelStyle.MUTED));
		}
	}

	@Override public boolean method_25402(class_11909 e, boolean twice) {
		// While closing, clicks are consumed without reaching widgets; otherwise the position goes
		// through the same inverse transform as drawing.
		return closedAt != 0 || super.method_25402(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - (1F - progress()) * 8F, e.comp_4800()), twice);
	}

	@Override public boolean method_25403(class_11909 e, double dx, double dy) {
		return super.method_25403(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - (1F - progress()) * 8F, e.comp_4800()), dx / scale, dy / scale);
	}

	@Override public boolean method_25406(class_11909 e) {
		return super.method_25406(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - (1F - progress()) * 8F, e.comp_4800()));
	}

	@Override public boolean method_25421() {
		return false;
	}
	/**
	 * Left empty; the backdrop is drawn in method_25394 with the animation.
	 */
	@Override public void method_25420(class_332 g, int mx, int my, float delta) {}

	@Override public void method_25419() {
		// Only the first close request starts the fade; the switch to parent happens in
		// method_25393.
		if (closedAt == 0) closedAt = System.nanoTime();
	}
}
