/*
 * Lists accepted, online friends whose reported server matches a given address, and draws them as
 * small moving heads along a server row. A friend matches by the same parsed address or by the
 * same mapped server id. The results for each address are rebuilt at most once a second. Drawing
 * sets hover to the name under the mouse; begin clears it and tooltip draws it, so begin must run
 * before the rows are drawn and tooltip after them.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuBackdrop;
import eu.velredex.client.ui.PixelIconButton;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_332;

/** Finds and draws accepted friends who are online on a given server. */
public final class ServerFriends {
	private static long refreshed;
	private static final Map<String, List<AccountService.Friend>> CACHE = new HashMap<>();
	private static String hover;

	private record Row(String address, int x, int y, int width) {}

	public static void begin() {hover = null;}
	public static void tooltip(class_332 g, int mx, int my) {if (hover != null) PixelIconButton.drawTooltip(g, hover, mx, my, g.method_51421(), g.method_51443());}

	public static List<AccountService.Friend> friends(String address) {
		// Once more than a second has passed, the whole cache is dropped and rebuilt on demand.
		long now = System.currentTimeMillis(); if (now - refreshed > 1_000) {CACHE.clear(); refreshed = now;}
		return CACHE.computeIfAbsent(address, key -> {
			ServerMediaIndex.Server mapping = ServerMedia.find(key); ServerMediaIndex.Address parsed = ServerMediaIndex.address(key);
			// Results are sorted by name ignoring case and capped at 10 per server.
			return AccountService.state().friends().stream().filter(friend -> friend.accepted() && friend.online() && !friend.server().isBlank())
					.filter(friend -> { ServerMediaIndex.Server server = ServerMedia.find(friend.server()); return parsed != null && parsed.equals(ServerMediaIndex.address(friend.server())) || mapping != null && server != null && mapping.id().equals(server.id()); })
					.sorted(Comparator.comparing(AccountService.Friend::name, String.CASE_INSENSITIVE_ORDER)).limit(10).toList();
		});
	}

	public static void draw(class_332 g, String address, int rowX, int y, int rowWidth, int mx, int my) {
		// Nothing is drawn while the friend heads option in the profile is off.
		if (!PixoClient.config().profile().serverFriendHeads) return;
		renderDrops(g, new Row(address, rowX, y, rowWidth), mx, my);
	}

	private static void renderDrops(class_332 g, Row row, int mx, int my) {
		List<AccountService.Friend> friends = friends(row.address());
		double seconds = MenuBackdrop.time();
		g.method_71048();
		// Heads are drawn at 45 percent, so sprite is ceil(18 * .45) = ceil(8.1) = 9 pixels.
		float scale = .45f; int sprite = (int)Math.ceil(18.0f * scale);
		int minX = row.x() + 36;
		// Heads move between 36 pixels into the row and sprite + 8 pixels before its right edge,
		// or stay at minX when the row is too narrow.
		int maxX = Math.max(minX, row.x() + row.width() - sprite - 8);
		for (int i = 0; i < friends.size(); i++) {
			AccountService.Friend friend = friends.get(i);
			// Each pose is keyed by the low bits of the friend's UUID and the backdrop time,
			// within the span maxX - minX.
			DropMotion.Pose pose = DropMotion.at(friend.uuid().getLeastSignificantBits(), seconds, maxX - minX);
			int fx = minX + (int)pose.x();
			int floor = row.y() + 42;
			int fy = floor - (int)(27.0f * scale) + (int)pose.bob();
			int center = fx + sprite / 2, shadow = Math.max(3, sprite / 2);
			// Three shadow strips, each one pixel wider per layer below the floor; the widest, at
			// alpha 0x33, is drawn first, and the narrowest, at 0x23, is drawn last on top.
			for (int layer = 2; layer >= 0; layer--) g.method_25294(center - shadow - layer, floor + layer, center + shadow + layer, floor + layer + 1, 0x23000000 + layer * 0x08000000);
			g.method_51448().pushMatrix(); g.method_51448().translate(fx, fy); g.method_51448().scale(scale, scale);
			FriendHeads.drop(g, friend.uuid(), friend.name(), 0, 0, pose.left());
			g.method_51448().popMatrix();
			// The hit box covers the head width from its top to 3 pixels below the floor; when
			// heads overlap, the last one matched wins.
			if (mx >= fx && mx < fx + sprite && my >= fy && my < floor + 3) hover = friend.name();
		}
	}

	private ServerFriends() {}
}
