/*
 * Builds the navigation shown on play screens: an account menu from MultiplayerNavigation plus,
 * only when the active scope is "servers" or "discover", a pair of tabs to switch between those
 * two. The constructor hands every widget to the supplied add callback. position lays the tabs out
 * under the account row whenever the width changes. The static open helper starts any scope afresh
 * with a new title screen as its home. Mouse clicks and outside clicks go only to the account
 * menu.
 */
package eu.velredex.client.ui;

import eu.velredex.client.servermedia.DiscoverScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Account menu plus the server/discover tabs shown on play screens. */
public final class PlayNavigation {
	private final MultiplayerNavigation account;
	private final List<PixelButton> tabs = new ArrayList<>();

	public PlayNavigation(Screen origin, String active, Consumer<Button> add) {
		account = new MultiplayerNavigation(origin, () -> {}, add);
		// Any other scope, such as "worlds", gets no tabs, so position then returns the account
		// row's y unchanged.
		var scopes = active.equals("servers") || active.equals("discover")
				? new String[]{"servers", "discover"} : new String[0];
		var labels = new String[]{"My servers", "Discover"};
		for (var i = 0; i < scopes.length; i++) {
			var scope = scopes[i];
			var tab = new PixelButton(0, 0, 80, 20, labels[i], active.equals(scope), () -> {
				// From the server list, Discover opens on top of that same list. From Discover,
				// the servers tab simply closes it. Other cases rebuild the scope from scratch.
				if (active.equals(scope)) return;
				if (scope.equals("discover") && origin instanceof JoinMultiplayerScreen servers)
					Minecraft.getInstance().gui.setScreen(new DiscoverScreen(servers));
				else if (scope.equals("servers") && origin instanceof DiscoverScreen) origin.onClose();
				else open(scope);
			});
			// Tabs stay visible but disabled when the client does not allow multiplayer.
			tab.active = Minecraft.getInstance().allowsMultiplayer();
			tabs.add(tab);
			add.accept(tab);
		}
	}

	/** Opens the given scope with the title screen as its home. */
	public static void open(String scope) {
		var mc = Minecraft.getInstance();
		var home = new PixoTitleScreen();
		if (scope.equals("worlds"))
			mc.gui.setScreen(new SelectWorldScreen(home));
		else if (scope.equals("discover")) {
			var servers = new JoinMultiplayerScreen(home);
			mc.gui.setScreen(new DiscoverScreen(servers));
		} else if (scope.equals("direct")) {
			// Cancelling the direct-join dialog returns to a fresh server list. Confirming
			// connects to the address typed into data.
			var previous = new JoinMultiplayerScreen(home);
			var data = new ServerData("Minecraft Server", "", ServerData.Type.OTHER);
			mc.gui.setScreen(new DirectJoinServerScreen(previous,
					join -> { if (join) ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString(data.ip), data, false, null); else mc.gui.setScreen(previous); },
					data));
		} else
			mc.gui.setScreen(new JoinMultiplayerScreen(home));
	}

	public int position(int width) {
		// Example: width 400 gives panelWidth 320, capped to 244, so x = 78 and each tab is 120
		// wide, the second at x 202. An odd total such as 243 makes the tabs 119 and 120.
		var y = account.position(width); var total = Math.min(244, panelWidth(width)); var x = (width - total) / 2; var gap = 4; var tab = (total - gap) / 2;
		for (var i = 0; i < tabs.size(); i++) { tabs.get(i).setPosition(x + i * (tab + gap), y); tabs.get(i).setWidth(i == 0 ? tab : total - tab - gap); }
		return tabs.isEmpty() ? y : y + 28;
	}
	public void outsideClick(double x, double y) { account.outsideClick(x, y); }
	public boolean mouseClicked(MouseButtonEvent event, boolean consumed) { return account.mouseClicked(event, consumed); }
	/**
	 * Keeps width minus a 24 margin within 100..320, so width 60 still yields 100.
	 */
	public static int panelWidth(int width) { return Math.max(100, Math.min(320, width - 24)); }
	public static boolean contains(Screen screen) { return screen instanceof JoinMultiplayerScreen || screen instanceof SelectWorldScreen || screen instanceof DirectJoinServerScreen || screen instanceof DiscoverScreen || screen instanceof ArcadeScreen; }
}
