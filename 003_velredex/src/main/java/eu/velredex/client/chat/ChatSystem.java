/*
 * Renders and drives a chat overlay made of movable, resizable windows, each with tabs. incoming
 * records each message's arrival time and sender. Each frame, render sends the shared history
 * through every visible window's selected tab, wraps it into a per-window View cache, and draws
 * rows with fade, slide-in and scroll animation. render also refills the hits and tabs lists that
 * click, styleAt, drag, release and scroll read, so input always matches the last drawn frame. A
 * shared revision counter forces the Views to rebuild, and a press, drag, release sequence shares
 * the static Drag, Menu and guides state.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.ChatHeads;
import eu.velredex.client.render.NameEffects;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.class_1109;
import net.minecraft.class_11247;
import net.minecraft.class_11875;
import net.minecraft.class_11876;
import net.minecraft.class_12225;
import net.minecraft.class_1659;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_7591;

import org.joml.Matrix3x2f;
import org.lwjgl.glfw.GLFW;

public final class ChatSystem {
	/**
	 * Arrival time in System.nanoTime per message. Weak keys let entries go once nothing else
	 * holds the message. A message with no entry is drawn without arrival animation.
	 */
	private static final Map<class_303,Long> arrivals = new WeakHashMap<>();
	/**
	 * View per window id. render clears the map when the layout object, font generation or smooth
	 * setting changes. It drops ids no longer in the layout once per revision.
	 */
	private static final Map<String,View> views = new HashMap<>();
	/**
	 * previousLayout is compared by identity with the current config. sw and sh are the screen
	 * size from the last render; the input methods rely on them between frames.
	 */
	private static ChatLayout previousLayout; private static int revision; private static int sw, sh;
	/**
	 * The friend set is rebuilt only when AccountService.revision() differs from the last value
	 * seen here.
	 */
	private static long friendsRevision = -1; private static Set<UUID> friends = Set.of();
	/**
	 * Sender info captured at arrival, keyed by message identity. sourceOrder keeps insertion
	 * order so the oldest entry can be evicted.
	 */
	private static final Map<class_303, ChatLayout.MessageInfo> sources = new IdentityHashMap<>();
	private static final ArrayDeque<class_303> sourceOrder = new ArrayDeque<>();
	/**
	 * Last message list passed to render, which messages() filters later.
	 */
	private static List<class_303> history = List.of();
	/**
	 * Builds routing info with the friend flag recomputed from the current friend set, so the
	 * stored false from incoming never sticks. A missing entry falls back to MessageInfo.UNKNOWN.
	 */
	private static ChatLayout.MessageInfo info(class_303 message) {
		var origin = sources.getOrDefault(message, ChatLayout.MessageInfo.UNKNOWN);
		UUID sender = origin.sender();
		return new ChatLayout.MessageInfo(sender, sender != null && friends.contains(sender), origin.server(),
			class_310.method_1551().method_1548().method_1676());
	}
	/**
	 * Cheap when nothing changed: one revision read and a compare.
	 */
	private static void syncFriends() {
		long next = AccountService.revision();
		if (next == friendsRevision) return;
		friendsRevision = next;
		friends = AccountService.state().friends().stream().filter(friend -> friend.accepted())
			.map(friend -> friend.uuid()).collect(Collectors.toUnmodifiableSet());
		// Routes can depend on the friend flag, so every View must re-route.
		invalidate();
	}
	/**
	 * Both start at -1, which is meant to make the first render prune and rebuild.
	 */
	private static int prunedRevision = -1; private static long fontGeneration = -1;
	/**
	 * Id of the window last clicked or scrolled; page() scrolls it and falls back to any View when
	 * it is unknown.
	 */
	private static String activeWindow;
	/**
	 * Refilled on every render in draw order. Lookups walk them backward so the last drawn,
	 * topmost entry wins.
	 */
	private static final List<Hit> hits = new ArrayList<>(); private static final List<TabHit> tabs = new ArrayList<>();
	/**
	 * Drag spans press to release, and menu is the open context menu. pendingFocus is applied on
	 * the next focused render. guides holds the snap lines for the drag in progress.
	 */
	private static Drag drag; private static Menu menu; private static SearchFocus pendingFocus; private static ChatGeometry.Snap guides;
	private record SearchFocus(String window, class_303 message) {}
	/**
	 * Offsets passed to every ChatGeometry.bounds call so windows can make room for the input box.
	 */
	private static double inputLeft = 2; private static int inputInset = 14;
	public static void inputBounds(double left, int bottomInset) { inputLeft = left; inputInset = bottomInset; }
	/**
	 * Custom cursor shapes for diagonal resizing; drawResize chooses between them by corner.
	 */
	private static final class_11875 DIAGONAL_NW = class_11875.method_74031(221191, "pixo_resize_nwse", class_11876.field_62458);
	private static final class_11875 DIAGONAL_NE = class_11875.method_74031(221192, "pixo_resize_nesw", class_11876.field_62458);
	/**
	 * Last seen smooth() value; a change empties the View cache.
	 */
	private static boolean smoothWasOn;

	private static int accent() { return 0xffffffff; }
	public static boolean custom() { return PixoClient.on("chat"); }
	public static boolean replaces() { return custom(); }
	/**
	 * Needs the chat feature, its smooth option and profile-wide animations all on.
	 */
	public static boolean smooth() { return custom() && PixoClient.bool("chat", "smooth") && PixoClient.config().profile().animations; }
	public static ChatLayout layout() { return PixoClient.config().profile().chat; }
	/**
	 * Fraction of the configured duration (ms) elapsed since a nanoTime. Example: duration 200,
	 * 100 ms elapsed gives 100e6 / 200e6 = 0.5. It returns 1 when smoothing is off or duration is
	 * 0 or less.
	 */
	public static double progress(long since, long now) {
		if (!smooth()) return 1;
		double ms = PixoClient.number("chat", "duration"); return ms <= 0 ? 1 : ChatLayout.clamp((now - since) / (ms * 1_000_000), 0, 1);
	}
	/**
	 * Cubic ease-out: t = 0.5 gives 1 − 0.125 = 0.875.
	 */
	public static double ease(double t) { return 1 - Math.pow(1 - t, 3); }
	public static void invalidate() { revision++; }
	/**
	 * Drops every View, so wrapping and scroll state start from scratch.
	 */
	public static void rewrap() { views.clear(); invalidate(); }
	public static void saved() { invalidate(); PixoClient.saveAsync(null); }
	/**
	 * Returns whether a menu was open, so callers can tell if the input was used.
	 */
	public static boolean dismissMenu() { boolean open = menu != null; menu = null; return open; }
	/**
	 * Resets every per-message and per-frame structure and bumps the revision.
	 */
	public static void clear() { arrivals.clear(); TwitchImages.clear(); sources.clear(); sourceOrder.clear(); history = List.of(); views.clear(); hits.clear(); tabs.clear(); drag = null; menu = null; pendingFocus = null; invalidate(); }
	/**
	 * Records a message once when it arrives. Sender fields are read from ChatHeads' static state,
	 * so this must run while that state still describes this message.
	 */
	public static void incoming(class_303 message) {
		syncFriends(); arrivals.put(message, System.nanoTime());
		sources.put(message, new ChatLayout.MessageInfo(ChatHeads.sender, false, ChatHeads.serverSystem));
		// Caps sender tracking at 2048 messages, evicting the oldest first.
		sourceOrder.addLast(message); while (sourceOrder.size() > 2048) sources.remove(sourceOrder.removeFirst());
		invalidate(); if (!custom()) return;
		// The played set makes each distinct sound play at most once per message, even when
		// several filters in several tabs match.
		boolean own = own(message); String text = message.comp_893().getString(); Set<String> played = new HashSet<>();
		for (var w : layout().windows) for (var t : w.tabs) for (var f : t.filters)
			if (f.playSound && f.matches(text, own, info(message)) && played.add(f.sound)) play(f.sound);
	}
	/**
	 * Maps a sound name to a sound event; any other name uses the fallback event.
	 */
	public static void play(String sound) { class_3414 event = switch (sound) { case "Bell" -> class_3417.field_17265; case "Experience" -> class_3417.field_14627; case "Click" -> class_3417.field_15015.comp_349(); default -> class_3417.field_14622.comp_349(); }; class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, 1, .5F)); }
	/**
	 * True only when a sender resolves from the text and equals the local player's UUID; false
	 * while there is no player.
	 */
	private static boolean own(class_303 m) { class_310 mc = class_310.method_1551(); var sender = ChatHeads.resolve(m.comp_893()); return sender != null && mc.field_1724 != null && sender.equals(mc.field_1724.method_5667()); }
	/**
	 * One wrapped row: part is its index among the message's wrapped pieces, and arrival is
	 * Long.MIN_VALUE when unknown.
	 */
	private record Line(class_303 source, class_5481 text, ChatLayout.Filter filter, int part, long arrival) {}
	/**
	 * Per-window state. Lines are stored bottom-up: index 0 is the lowest row, and scroll and
	 * target count lines up from the bottom. revision, width and tab record what lines was built
	 * for.
	 */
	private static final class View { final ChatLineCache<class_303,List<class_5481>> wrapped = new ChatLineCache<>(); List<Line> lines = List.of(); int revision = -1, width; String tab; double scroll, target; final ChatArrivalMotion motion = new ChatArrivalMotion(); long frame; ChatGeometry.Rect rect; List<ChatMessageArea.Row<class_303>> rows = List.of(); class_303 highlighted; double lineHeight = 9, scale = 1, slide; int capacity; }
	private record Hit(ChatGeometry.Rect bounds, class_5481 text, double textX, double scale, class_7591 tag, class_303 source, ChatLayout.Window window, ChatLayout.Tab tab) {}
	private record TabHit(ChatLayout.Window window, ChatLayout.Tab tab, ChatGeometry.Rect rect) {}
	/**
	 * edge is a bitmask: 1 left, 2 right, 4 top, 8 bottom. bar marks a scrollbar drag, and tab is
	 * set when the press started on a tab.
	 */
	private static final class Drag { ChatLayout.Window window; ChatLayout.Tab tab; ChatGeometry.Rect start; int edge; double x, y; boolean moved, bar; Drag(ChatLayout.Window w, ChatGeometry.Rect r, double x, double y) { window = w; start = r; this.x = x; this.y = y; } }
	/**
	 * message is null for the window menu opened from a tab or the header.
	 */
	private record Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y, class_303 message, long opened) { Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y) { this(window, tab, x, y, null, System.nanoTime()); } }
	/**
	 * Draws every visible window and rebuilds the hit lists; focused means the chat input screen
	 * is open.
	 */
	public static void render(class_332 g, class_327 font, List<class_303> messages, int ticks, int mx, int my, boolean focused) {
		history = messages; syncFriends(); class_310 mc = class_310.method_1551(); sw = g.method_51421(); sh = g.method_51443();
		// Cleared first so input never sees hit boxes from windows that are no longer drawn.
		hits.clear(); tabs.clear(); views.values().forEach(v -> v.highlighted = null);
		// Nothing is drawn while the feature is off, the chat visibility option equals field_7536,
		// or the HUD is hidden for debug. Drag and menu state are dropped too.
		if (!custom() || mc.field_1690.method_42539().method_41753() == class_1659.field_7536 || PixoClient.hideHudForDebug()) { unfocus(); return; }
		ChatLayout config = layout(); ChatGeometry.upgrade(config, sw, sh);
		// Windows show full backgrounds when focused or peeking. pointer needs focus and a
		// hovered, active game window.
		boolean expanded = focused || PeekChat.visible(), animate = smooth(), pointer = focused && pointerInside(mx, my);
		// Duration converted to nanoseconds; 0 turns off arrival motion and fades.
		double duration = animate ? Math.max(0, PixoClient.number("chat", "duration")) * 1_000_000 : 0;
		boolean fadeArrival = animate && PixoClient.bool("chat", "fade");
		if (config != previousLayout || TextCache.generation() != fontGeneration || smoothWasOn != animate) { views.clear(); previousLayout = config; fontGeneration = TextCache.generation(); smoothWasOn = animate; }
		if (prunedRevision != revision) { Set<String> ids = new HashSet<>(); for (var w : config.windows) ids.add(w.id); views.keySet().removeIf(id -> !ids.contains(id)); prunedRevision = revision; }
		if (!pointer) unfocus(); long now = System.nanoTime();
		// Windows later in the list are drawn on top, so the reversed search finds the topmost
		// window under the cursor. None is chosen during a drag or while a menu is open.
		ChatLayout.Window hoveredWindow = pointer && drag == null && menu == null ? config.windows.reversed().stream().filter(w -> w.show && ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset).contains(mx, my)).findFirst().orElse(null) : null;
		for (var w : config.windows) {
			if (!w.show) continue; View v = views.computeIfAbsent(w.id, k -> new View()); var tab = w.selected();
			// Unfocused chat always shows the newest lines.
			if (!focused) { v.target = 0; v.scroll = 0; }
			double scale = mc.field_1690.method_42554().method_41753(); var r = ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset); v.rect = r; v.scale = scale;
			// Line height in pixels. Example: spacing 0.5 gives (int)(9 × 1.5) = 13, times the
			// chat scale.
			v.lineHeight = Math.max(9, (int)(9 * (mc.field_1690.method_42546().method_41753() + 1))) * scale;
			int header = 12, padding = 5; double bottom = r.y() + r.h() - padding, top = r.y() + header + padding;
			// Example: width 320 at scale 1 wraps at 320 − 10 − 24 = 286 units, and never below
			// 24.
			v.capacity = Math.max(1, (int)((bottom - top) / v.lineHeight)); int wrap = Math.max(24, (int)((r.w() - padding * 2 - 24) / scale));
			// Rebuild when the revision, wrap width or selected tab changed.
			if (v.revision != revision || v.width != wrap || !tab.id.equals(v.tab)) {
				// When scrolled up in the same tab at the same width, the line at the scroll
				// position is kept as an anchor, so new messages don't move the view.
				boolean sameTab = tab.id.equals(v.tab); int anchorIndex = Math.min((int)Math.floor(v.scroll), v.lines.size() - 1);
				Line anchor = sameTab && v.target > 0 && v.width == wrap && anchorIndex >= 0 ? v.lines.get(anchorIndex) : null;
				v.wrapped.retain(messages, wrap); var result = new ArrayList<Line>(); v.motion.clear();
				for (var message : messages) { var route = config.route(tab, message.comp_893().getString(), own(message), info(message)); if (!route.visible()) continue;
					// Wrapped parts are cached per message. Each known arrival adds its line count
					// to the slide-in motion.
					var parts = v.wrapped.get(message, () -> message.method_75757(font, wrap)); var arrived = arrivals.get(message); long arrival = arrived == null ? Long.MIN_VALUE : arrived; if (arrived != null) v.motion.add(arrival, parts.size(), now, duration);
					// Parts are added last first, which fits the bottom-up line order.
					for (int i = parts.size() - 1; i >= 0; i--) result.add(new Line(message, parts.get(i), route.highlight(), i, arrival)); }
				// Example: an anchor at index 10 found at 13 after rebuild shifts scroll and
				// target by 3. A tab switch resets to the bottom instead.
				if (!sameTab) { v.scroll = 0; v.target = 0; } else if (anchor != null) for (int i = 0; i < result.size(); i++) { var candidate = result.get(i); if (candidate.source == anchor.source && candidate.part == anchor.part) { v.target += i - anchorIndex; v.scroll += i - anchorIndex; break; } }
				v.lines = result; v.revision = revision; v.width = wrap; v.tab = tab.id;
			}
			// Centres a searched message: index 40 with capacity 10 gives target 35. The request
			// is used up even if the message is not found.
			if (focused && pendingFocus != null && pendingFocus.window.equals(w.id)) { for (int i = 0; i < v.lines.size(); i++) if (v.lines.get(i).source == pendingFocus.message) { v.scroll = v.target = Math.max(0, i - v.capacity / 2); break; } pendingFocus = null; }
			// The frame time is capped at 0.1 s so a stall doesn't jump the scroll. The first
			// frame uses 1 s.
			v.target = ChatLayout.clamp(v.target, 0, Math.max(0, v.lines.size() - v.capacity)); double dt = v.frame == 0 ? 1 : Math.min(.1, (now - v.frame) / 1_000_000_000d); v.frame = now;
			// Exponential approach at rate 24 per second, snapped once within 0.01 lines.
			v.scroll = animate ? v.scroll + (v.target - v.scroll) * (1 - Math.exp(-dt * 24)) : v.target; if (Math.abs(v.scroll - v.target) < .01) v.scroll = v.target;
			// Rows slide in only at the bottom, by the pending arrival lines, capped at the
			// content height.
			double slide = v.motion.remainingLines(now, duration) * v.lineHeight; v.slide = v.target == 0 ? Math.min(slide, bottom - top) : 0;
			if (expanded) { rounded(g, ChatGeometry.body(r), w.rounded, w.background << 24); drawHeader(g, font, w, r, focused, mx, my); }
			// Scissor to the content band. start begins one line lower so partly visible rows
			// still draw.
			g.method_44379((int)r.x(), (int)top, (int)(r.x() + r.w()), (int)bottom); int start = Math.max(0, (int)Math.floor(v.scroll) - 1);
			var rowAreas = new ArrayList<ChatMessageArea.Row<class_303>>(); ChatGeometry.Rect content = ChatMessageArea.content(r, top, bottom);
			// Row y counts up from the bottom: index 0 at scroll 0 sits at bottom − lineHeight.
			// Row areas are clipped to the band and used for highlight and menu placement.
			if (focused) for (int i = start; i < Math.min(v.lines.size(), start + v.capacity + 3 + (int)(v.slide / v.lineHeight)); i++) { double y = bottom - (i - v.scroll + 1) * v.lineHeight + v.slide; if (y < bottom && y + v.lineHeight > top) rowAreas.add(new ChatMessageArea.Row<>(v.lines.get(i).source, new ChatGeometry.Rect(content.x(), Math.max(top, y), content.w(), Math.min(bottom, y + v.lineHeight) - Math.max(top, y)))); }
			// An open menu keeps its message highlighted; otherwise the row under the cursor in
			// the hovered window is highlighted.
			v.rows = rowAreas; v.highlighted = !PixoClient.bool("chat", "message_menu") ? null : menu != null ? (menu.window == w ? menu.message : null) : (hoveredWindow == w ? ChatMessageArea.at(rowAreas, mx, my) : null);
			for (int i = start; i < Math.min(v.lines.size(), start + v.capacity + 3 + (int)(v.slide / v.lineHeight)); i++) { Line line = v.lines.get(i); double y = bottom - (i - v.scroll + 1) * v.lineHeight + v.slide; if (y >= bottom || y + v.lineHeight <= top) continue;
				// Unfocused rows fade over the last tenth of 200 ticks. Age 190 gives (1 − 0.95) ×
				// 10 = 0.5, and alpha squares that to 0.25.
				double fade = expanded ? 1 : ChatLayout.clamp((1 - (ticks - line.source.comp_892()) / 200.0) * 10, 0, 1);
				double appear = duration <= 0 || line.arrival == Long.MIN_VALUE ? 1 : ChatLayout.clamp((now - line.arrival) / duration, 0, 1);
				double alpha = fade * fade * (fadeArrival ? ease(appear) : 1);
				// Nearly invisible rows are skipped. Opacity is mapped to 0.1–1 so it never hits 0
				// exactly.
				if (alpha < .015) continue; int a = (int)(255 * alpha * (mc.field_1690.method_42542().method_41753() * .9 + .1));
				// The filter colour is parsed as hex after its first character.
				int color = line.filter != null && line.filter.colorBackground ? Integer.parseInt(line.filter.color.substring(1), 16) : 0;
				if (!expanded || line.filter != null && line.filter.colorBackground) g.method_25294((int)r.x(), (int)y, (int)(r.x() + r.w()), (int)(y + v.lineHeight), (int)(alpha * w.background) << 24 | color);
				if (line.source == v.highlighted) g.method_25294((int)content.x(), (int)y, (int)(content.x() + content.w()), (int)Math.ceil(y + v.lineHeight), 0x456d5386);
				// Text is drawn in a translated, scaled space. The tag bar sits just left of the
				// text. The tag icon goes after the text width plus 4, on part 0 only.
				double tx = r.x() + padding, ty = y + (v.lineHeight - 8 * scale) / 2; g.method_51448().pushMatrix(); g.method_51448().translate((float)tx, (float)ty); g.method_51448().scale((float)scale, (float)scale); g.method_51430(font, NameEffects.sequence(line.text, "chat"), 0, 0, (a << 24) | 0xffffff, true); TwitchImages.draw(g, font, line.text, a); var head = ChatHeads.enabled() ? ChatHeads.head(line.text) : null; if (head != null && mc.method_1562() != null) { class_640 info = mc.method_1562().method_2871(head); if (info != null) class_7532.method_44443(g, info.method_52810(), 0, 0, 8, (a << 24) | 0xffffff); } var tag = line.source.comp_894(); if (tag != null) { g.method_25294(-2, 0, -1, (int)(v.lineHeight / scale), (a << 24) | tag.comp_899()); if (line.part == 0 && tag.comp_900() != null) tag.comp_900().method_44712(g, font.method_30880(line.text) + 4, 0); } g.method_51448().popMatrix();
				// Hit boxes are clipped like the row areas and keep textX and scale for styleAt.
				if (focused) hits.add(new Hit(new ChatGeometry.Rect(content.x(), Math.max(top, y), content.w(), Math.min(bottom, y + v.lineHeight) - Math.max(top, y)), line.text, tx, scale, tag, line.source, w, tab));
			} g.method_44380();
			// Example: track 100, capacity 10, 50 lines gives thumb 20 and max 40. Scroll 0 puts
			// the thumb at top + 80, the bottom.
			if (focused && v.lines.size() > v.capacity) { double track = bottom - top, thumb = Math.max(12, track * v.capacity / v.lines.size()), max = v.lines.size() - v.capacity, sy = top + (track - thumb) * (1 - v.scroll / max); g.method_25294((int)(r.x() + r.w() - 8), (int)top, (int)(r.x() + r.w() - 5), (int)bottom, 0x66352b40); g.method_25294((int)(r.x() + r.w() - 8), (int)sy, (int)(r.x() + r.w() - 5), (int)(sy + thumb), accent()); }
			if (pointer) drawResize(g, r, mx, my);
		}
		if (focused) { if (guides != null && drag != null && drag.moved) { if (guides.vertical() != null) g.method_25294(guides.vertical(), 0, guides.vertical() + 1, sh, 0x99ffffff); if (guides.horizontal() != null) g.method_25294(0, guides.horizontal(), sw, guides.horizontal() + 1, 0x99ffffff); }
			long queued = mc.method_44714().method_44944();
			// Clicking this box (x below 184, y from sh − 30 to sh − 16) is handled at the start
			// of click.
			if (queued > 0) { PixelStyle.box(g, 4, sh - 30, 180, 14, 0xdd000000, 0xff777777); PixelStyle.text(g, "Queued messages: " + queued + "  >", 8, sh - 27, -1); }
			// Draws three dots at each highlighted message's span; click opens the menu on these
			// dots.
			if (PixoClient.bool("chat", "message_menu")) for (View v : views.values()) { if (v.highlighted == null) continue; var span = ChatMessageArea.span(v.rows, v.highlighted); if (span == null) continue; var dots = ChatMessageArea.dots(span); int x = (int)dots.x(), y = (int)dots.y(), cy = (int)Math.round(dots.y() + dots.h() / 2) - 1; for (int i = 0; i < 3; i++) g.method_25294(x + 3 + i * 3, cy, x + 5 + i * 3, cy + 2, PixelStyle.WHITE); }
			// The menu takes precedence; otherwise the text style under the cursor is shown as a
			// tooltip.
			if (menu != null) drawMenu(g, font, mx, my); else if (pointer && drag == null) { class_2583 style = styleAt(mx, my); if (style != null) g.method_51441(font, style, mx, my); } }
	}
	/**
	 * Fills the middle, then insets each corner row along a circle sampled at the row's centre.
	 * The radius is limited to half the smaller side.
	 */
	private static void rounded(class_332 g, ChatGeometry.Rect r, int radius, int color) { int x = (int)r.x(), y = (int)r.y(), w = (int)r.w(), h = (int)r.h(), rad = Math.min(radius, Math.min(w, h) / 2); g.method_25294(x, y + rad, x + w, y + h - rad, color); for (int row = 0; row < rad; row++) { int inset = (int)Math.ceil(rad - Math.sqrt(rad * rad - Math.pow(rad - row - .5, 2))); g.method_25294(x + inset, y + row, x + w - inset, y + row + 1, color); g.method_25294(x + inset, y + h - row - 1, x + w - inset, y + h - row, color); } }
	private static void drawHeader(class_332 g, class_327 font, ChatLayout.Window w, ChatGeometry.Rect r, boolean focused, int mx, int my) {
		// The rightmost 24 px hold the plus and menu buttons. Tabs get at least 20 px.
		int x = (int)r.x(), y = (int)r.y(), right = (int)(r.x() + r.w()), controls = right - 24, cursor = x + 1, available = Math.max(20, controls - cursor);
		int total = 0; for (var t : w.tabs) total += Math.min(104, TextCache.width(font, t.name) + 6); int begin = 0;
		// When tabs overflow, leading tabs are skipped until the selected one fits, but never past
		// the selected tab.
		if (total > available) { int selected = Math.max(0, w.tabs.indexOf(w.selected())), used = 0; for (int i = 0; i <= selected; i++) used += Math.min(104, TextCache.width(font, w.tabs.get(i).name) + 6); while (begin < selected && used > available) used -= Math.min(104, TextCache.width(font, w.tabs.get(begin++).name) + 6); }
		g.method_44379(x, y, controls, y + 12);
		// Each tab is at most 104 px wide, and its hit box is clipped at the controls.
		for (int i = begin; i < w.tabs.size() && cursor < controls; i++) { var t = w.tabs.get(i); int tw = Math.min(104, TextCache.width(font, t.name) + 6); boolean selected = t.id.equals(w.active); g.method_25294(cursor, y, cursor + tw, y + 12, selected ? 0x88000000 : 0x44000000); TextCache.draw(g, font, TextCache.trim(font, t.name, tw - 6), cursor + 3, y + 2, selected ? accent() : 0xffaaaaaa, true); tabs.add(new TabHit(w, t, new ChatGeometry.Rect(cursor, y, Math.min(tw, controls - cursor), 12))); cursor += tw; }
		g.method_44380(); if (focused) { int px = controls, sx = right - 12; g.method_25294(px, y, px + 11, y + 12, 0x55000000); g.method_25294(sx, y, right - 1, y + 12, 0x55000000); g.method_25294(px + 5, y + 2, px + 6, y + 9, accent()); g.method_25294(px + 2, y + 5, px + 9, y + 6, accent()); for (int bar = 0; bar < 3; bar++) g.method_25294(sx + 2, y + 2 + bar * 3, sx + 9, y + 3 + bar * 3, accent()); }
	}
	/**
	 * The right edge is ignored over the scrollbar strip of a scrollable window, so a press there
	 * drags the scrollbar instead.
	 */
	private static int resizeEdge(ChatGeometry.Rect r, double x, double y) { int edge = ChatGeometry.bodyEdge(r, x, y, sw, sh); if (edge == 2 && x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4) for (var v : views.values()) if (v.rect == r && v.lines.size() > v.capacity) return 0; return edge; }
	private static void drawResize(class_332 g, ChatGeometry.Rect r, int mx, int my) {
		// The edge being dragged stays lit even after the cursor leaves it.
		int e = drag != null && drag.edge != 0 && drag.window != null && ChatGeometry.bounds(drag.window, sw, sh, inputLeft, inputInset).equals(r) ? drag.edge : resizeEdge(r, mx, my);
		if (e == 0) return;
		// A corner has both a horizontal and a vertical bit. 6 (right+top) and 9 (left+bottom) lie
		// on the other diagonal.
		r = ChatGeometry.body(r); boolean corner = (e & 3) != 0 && (e & 12) != 0, reverse = e == 6 || e == 9;
		g.method_74037(corner ? (reverse ? DIAGONAL_NE : DIAGONAL_NW) : ((e & 3) != 0 ? class_11876.field_62457 : class_11876.field_62456));
		int x = (int)r.x(), y = (int)r.y(), right = (int)(r.x() + r.w()), bottom = (int)(r.y() + r.h()), color = accent();
		if ((e & 1) != 0) g.method_25294(x, y, x + 1, bottom, color); if ((e & 2) != 0) g.method_25294(right - 1, y, right, bottom, color);
		if ((e & 4) != 0) g.method_25294(x, y, right, y + 1, color); if ((e & 8) != 0) g.method_25294(x, bottom - 1, right, bottom, color);
		// A 7×7 arrow glyph, mirrored for the reverse diagonal.
		if (corner) { int cx = (e & 1) != 0 ? x + 2 : right - 9, cy = (e & 4) != 0 ? y + 2 : bottom - 9;
			for (int row = 0; row < 7; row++) for (int col = 0; col < 7; col++) if (row == col || row == 0 && col < 4 || col == 0 && row < 4 || row == 6 && col > 2 || col == 6 && row > 2) { int px = cx + (reverse ? 6 - col : col); g.method_25294(px, cy + row, px + 1, cy + row + 1, color); } }
	}
	private static void drawMenu(class_332 g, class_327 font, int mx, int my) {
		// The menu fades in over 150 ms when menu effects are animated.
		boolean message = menu.message != null; var items = ChatContextActions.actions(message); g.method_71048(); float alpha = MenuEffects.animated() ? (float) ease(Math.min(1, (System.nanoTime() - menu.opened) / 150_000_000d)) : 1f, old = UiOpacity.push(g, alpha); ChatPopup.panel(g, menu.x, menu.y, 174, ChatContextActions.height(message));
		// The message menu has a divider above its fourth row.
		if (message) { int y = menu.y + ChatContextActions.rowY(true, 3) - 4; g.method_25294(menu.x + 10, y, menu.x + 164, y + 1, 0xff4b365f); }
		// Rows are 21 px tall; the hovered row gets a fill.
		for (int i = 0; i < items.size(); i++) { int y = menu.y + ChatContextActions.rowY(message, i); if (ChatMessageArea.contains(new ChatGeometry.Rect(menu.x + 3, y, 168, 21), mx, my)) g.method_25294(menu.x + 3, y, menu.x + 171, y + 21, 0x906b3c96); drawActionIcon(g, items.get(i), menu.x + 10, y + 6); PixelStyle.text(g, items.get(i).label, menu.x + 28, y + 7, accent()); }
		UiOpacity.pop(g, old);
	}
	/**
	 * Pixel-art icons; any other action gets a plus, and RULE adds an underline.
	 */
	private static void drawActionIcon(class_332 g, ChatContextActions.Action action, int x, int y) {
		if (action == ChatContextActions.Action.COPY) { g.method_25294(x + 2, y, x + 9, y + 10, 0xfff8f3ff); g.method_25294(x + 3, y + 2, x + 8, y + 3, 0xef201a29); g.method_25294(x + 3, y + 5, x + 8, y + 6, 0xef201a29); g.method_25294(x, y + 2, x + 1, y + 12, 0xfff8f3ff); }
		else if (action == ChatContextActions.Action.SEARCH) { g.method_25294(x,y,x+7,y+1,0xfff8f3ff); g.method_25294(x,y+1,x+1,y+7,0xfff8f3ff); g.method_25294(x+6,y+1,x+7,y+7,0xfff8f3ff); g.method_25294(x,y+6,x+7,y+7,0xfff8f3ff); for(int i=0;i<4;i++) g.method_25294(x+6+i,y+6+i,x+8+i,y+8+i,0xfff8f3ff); }
		else if (action == ChatContextActions.Action.EDIT) { for (int i = 0; i < 7; i++) g.method_25294(x + i, y + 8 - i, x + i + 3, y + 10 - i, 0xfff8f3ff); }
		else if (action == ChatContextActions.Action.NEW_WINDOW) { g.method_25294(x, y, x + 11, y + 10, 0xfff8f3ff); g.method_25294(x + 1, y + 3, x + 10, y + 9, 0xef201a29); }
		else { g.method_25294(x + 4, y, x + 6, y + 10, 0xfff8f3ff); g.method_25294(x, y + 4, x + 10, y + 6, 0xfff8f3ff); if (action == ChatContextActions.Action.RULE) g.method_25294(x + 8, y + 9, x + 12, y + 10, 0xfff8f3ff); }
	}
	/**
	 * Sits beside the message's row span when it has one, otherwise fitted to the screen at the
	 * cursor. Opening a menu cancels any drag.
	 */
	private static void showMenu(ChatLayout.Window w, ChatLayout.Tab t, double x, double y, class_303 message) { var view = views.get(w.id); var span = message == null || view == null ? null : ChatMessageArea.span(view.rows, message); var r = span == null ? ChatContextActions.fit((int)x, (int)y, sw, sh, message != null) : ChatContextActions.besideMessage(span, (int)x, (int)y, sw, sh); menu = new Menu(w, t, (int)r.x(), (int)r.y(), message, System.nanoTime()); drag = null; UiSounds.click(); }
	public static List<class_303> messages(ChatLayout.Window w) { return messages(w, w.selected()); }
	/**
	 * Empty for a window or tab not in the current layout. Otherwise the last rendered history is
	 * filtered through the same routing render uses.
	 */
	public static List<class_303> messages(ChatLayout.Window w, ChatLayout.Tab tab) { if (!layout().windows.contains(w) || !w.tabs.contains(tab)) return List.of(); syncFriends(); return history.stream().filter(m -> layout().route(tab, m.comp_893().getString(), own(m), info(m)).visible()).toList(); }
	/**
	 * Up to 64 texts, newest first, from sender tracking capped at 2048.
	 */
	public static List<String> recentText() { var result = new ArrayList<String>(); var iterator = sourceOrder.descendingIterator(); while (iterator.hasNext() && result.size() < 64) result.add(iterator.next().comp_893().getString()); return result; }
	/**
	 * Newest tracked message the suggestion matches, or an empty text.
	 */
	public static class_2561 recentPreview(ChatSuggestions.Suggestion suggestion) { var iterator = sourceOrder.descendingIterator(); while (iterator.hasNext()) { var text = iterator.next().comp_893(); if (suggestion.matches(text.getString())) return text; } return class_2561.method_43473(); }
	/**
	 * Switches and saves the tab if needed; the scroll happens on the next focused render.
	 */
	public static void focusMessage(ChatLayout.Window w, ChatLayout.Tab tab, class_303 message) { if (!layout().windows.contains(w) || !w.tabs.contains(tab)) return; if (!tab.id.equals(w.active)) { w.active = tab.id; saved(); } pendingFocus = new SearchFocus(w.id, message); }
	/**
	 * Uses the last frame's hits. Left of the text, a tag's comp_901 text becomes a hover tooltip.
	 */
	public static class_2583 styleAt(double x, double y) { if (!pointerInside(x, y)) return null;
		for (int i = hits.size() - 1; i >= 0; i--) { var h = hits.get(i); if (!ChatMessageArea.contains(h.bounds, x, y)) continue;
			if (x < h.textX && h.tag != null && h.tag.comp_901() != null) return class_2583.field_24360.method_10949(new class_2568.class_10613(h.tag.comp_901()));
			// Walks the line's glyph styles at the x offset converted back to unscaled text units.
			var out = new class_2583[] { null }; class_11247 state = new class_11247(class_310.method_1551().field_1772, h.text, new Matrix3x2f(), 0, 0, -1, 0, true, true, null);
			class_12225.method_75769(state, (float)((x - h.textX) / h.scale), 4, s -> out[0] = s); return out[0]; }
		return null; }
	/**
	 * The topmost window decides. A body that contains the point blocks the windows below it.
	 */
	public static boolean resizingAt(double x, double y) { if (!custom() || !pointerInside(x, y)) return false; for (var w : layout().windows.reversed()) { var v = views.get(w.id); if (!w.show || v == null) continue; if (resizeEdge(v.rect, x, y) != 0) return true; if (v.rect.contains(x, y)) return false; } return false; }
	/**
	 * Checked in this order: queued box, open menu, message menu, then windows top-down.
	 */
	public static boolean click(class_437 parent, double x, double y, int button) {
		if (!replaces() || PixoClient.hideHudForDebug() || !pointerInside(x, y)) return false; if (button == 0 && y >= sh - 30 && y < sh - 16 && x < 184 && class_310.method_1551().method_44714().method_44944() > 0) { class_310.method_1551().method_44714().method_44769(); return true; }
		// Any click closes an open menu and is consumed. An action runs only for a left click
		// inside the panel.
		if (menu != null) { var m = menu; menu = null; if (button == 0 && ChatMessageArea.contains(new ChatGeometry.Rect(m.x, m.y, 174, ChatContextActions.height(m.message != null)), x, y)) { var action = ChatContextActions.at(m.message != null, y - m.y); if (action == null) return true; class_310 mc = class_310.method_1551(); switch (action) {
			case ChatContextActions.Action.COPY -> mc.field_1774.method_1455(m.message.comp_893().getString());
			case ChatContextActions.Action.FROM_MESSAGE -> mc.method_1507(new ChatTabWizard(parent, m.window, m.message.comp_893().getString()));
			case ChatContextActions.Action.RULE -> mc.method_1507(ChatSettingsScreen.ruleFromMessage(parent, m.window, m.tab, m.message.comp_893().getString()));
			case SEARCH -> mc.method_1507(new ChatSearchScreen(parent, m.window, m.tab)); case ChatContextActions.Action.EDIT -> mc.method_1507(ChatSettingsScreen.editTab(parent, m.window, m.tab));
			case ChatContextActions.Action.NEW_TAB -> mc.method_1507(new ChatTabWizard(parent, m.window, "")); case ChatContextActions.Action.NEW_WINDOW -> mc.method_1507(new ChatTabWizard(parent, m.window, "", true)); default -> {} } UiSounds.click(); } return true; }
		// A right click on a row, or a left click on its dots, opens the message menu.
		if (PixoClient.bool("chat", "message_menu")) for (int i = hits.size() - 1; i >= 0; i--) { var h = hits.get(i); if (ChatMessageArea.contains(h.bounds, x, y)) { var view = views.get(h.window.id); var span = view == null ? null : ChatMessageArea.span(view.rows, h.source); if (button == 1 || button == 0 && span != null && ChatMessageArea.contains(ChatMessageArea.dots(span), x, y)) { showMenu(h.window, h.tab, x, y, h.source); return true; } } }
		// A right click on a tab opens that tab's menu. On the body it opens the selected tab's
		// menu, except on a resize edge or the right 12 px strip.
		for (int i = layout().windows.size() - 1; i >= 0; i--) { var w = layout().windows.get(i); var v = views.get(w.id); if (!w.show || v == null) continue; var r = v.rect; int edge = resizeEdge(r, x, y); if (r.contains(x, y) || edge != 0) { activeWindow = w.id; if (button == 1) { for (var t : tabs) if (t.window == w && t.rect.contains(x, y)) { showMenu(w, t.tab, x, y, null); return true; } if (resizeEdge(r, x, y) == 0 && x < r.x() + r.w() - 12) showMenu(w, w.selected(), x, y, null); return true; }
			// A middle click closes a tab; elsewhere it is not handled.
			if (button == 2) { for (var t : tabs) if (t.window == w && t.rect.contains(x, y)) { closeTab(w, t.tab); return true; } return false; }
			// Header buttons: the rightmost 12 px open the menu, the 12 px before them open the
			// new-tab wizard.
			if (button != 0) return false; if (edge == 0 && y >= r.y() && y < r.y() + 12 && x >= r.x() + r.w() - 24) { UiSounds.click(); if (x >= r.x() + r.w() - 12) showMenu(w, w.selected(), x, y, null); else class_310.method_1551().method_1507(new ChatTabWizard(parent, w, "")); return true; }
			// Pressing a tab selects it at once and keeps it in the drag, so a later drag can
			// detach it.
			drag = new Drag(w, r, x, y); for (var t : tabs) if (edge == 0 && t.window == w && t.rect.contains(x, y)) { UiSounds.tab(); w.active = t.tab.id; drag.tab = t.tab; saved(); return true; }
			if (edge != 0) { drag.edge = edge; return true; }
			// Every other left click in a window is consumed, even with nothing to drag.
			if (x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4 && v.lines.size() > v.capacity) { drag.bar = true; scrollbar(v, y); } return true; } }
		return false;
	}
	public static void closeTab(ChatLayout.Window w, ChatLayout.Tab t) { if (layout().closeTab(w, t)) { UiSounds.click(); saved(); } }
	public static void openFilters(class_437 parent, ChatLayout.Window w, ChatLayout.Tab t) { class_310.method_1551().method_1507(ChatSettingsScreen.filters(parent, w, t)); }
	/**
	 * Leaving the viewport ends the drag. Movement under 4 px is still treated as a click.
	 */
	public static boolean drag(double x, double y) { if (!pointerInside(x, y)) { boolean handled = drag != null; unfocus(); return handled; } if (drag == null) return false; var d = drag; double dx = x - d.x, dy = y - d.y; if (!d.moved && Math.hypot(dx, dy) < 4) return true; d.moved = true; if (d.bar) { scrollbar(views.get(d.window.id), y); return true; }
		// Detaching needs more than one tab and 14 px vertical or 40 px horizontal travel. After
		// that the new window is dragged.
		if (d.tab != null && d.window.tabs.size() > 1) { if (Math.abs(dy) < 14 && dx < 40 && dx > -40) return true; d.window = layout().detach(d.window, d.tab); }
		var r = d.edge != 0 ? ChatGeometry.resize(d.start, d.edge, dx, dy, sw, sh) : new ChatGeometry.Rect(d.start.x() + dx, d.start.y() + dy, d.start.w(), d.start.h());
		// Snapping applies to moves only, and is skipped while the client's method_74189 check is
		// true.
		guides = null; if (d.edge == 0 && PixoClient.bool("chat", "snap") && !class_310.method_1551().method_74189()) { var others = layout().windows.stream().filter(w -> w != d.window && w.show).map(w -> ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset)).toList(); guides = ChatGeometry.snap(r, others, sw, sh, inputLeft, inputInset); r = guides.rect(); }
		// Stored relative to the screen and input offsets so the layout survives resizes.
		ChatGeometry.store(d.window, r, sw, sh, inputLeft, inputInset); return true; }
	/**
	 * Dropping a dragged tab onto another window's 12 px header strip docks it. A press that never
	 * moved passes the text style under it to action.
	 */
	public static boolean release(double x, double y, Consumer<class_2583> action) { if (!pointerInside(x, y)) { boolean handled = drag != null; unfocus(); return handled; } if (drag == null) return false; var d = drag; drag = null; guides = null; if (d.moved) { if (d.tab != null) { for (var w : List.copyOf(layout().windows)) { if (w == d.window || !w.show) continue; var r = ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset); if (new ChatGeometry.Rect(r.x(), r.y(), r.w(), 12).contains(x, y)) { layout().dock(d.window, w, d.tab); UiSounds.drop(); break; } } } saved(); }
		else if (d.tab == null && d.edge == 0 && !d.bar) { var s = styleAt(x, y); if (s != null) action.accept(s); } return true; }
	/**
	 * The thumb centre follows the cursor; y at the top gives the maximum target, the oldest
	 * lines.
	 */
	private static void scrollbar(View v, double y) { double top = v.rect.y() + 12 + 5; double height = v.rect.h() - 12 - 10; double thumb = Math.max(12, height * v.capacity / v.lines.size()); v.target = (1 - ChatLayout.clamp((y - top - thumb / 2) / Math.max(1, height - thumb), 0, 1)) * Math.max(0, v.lines.size() - v.capacity); v.scroll = v.target; }
	/**
	 * The wheel over a header with several tabs cycles them, wrapping; a positive amount goes to
	 * the previous tab. Elsewhere it scrolls 1 line when method_74187 is true, otherwise 3.
	 */
	public static boolean scroll(double x, double y, double amount) { dismissMenu(); if (!replaces() || amount == 0 || !pointerInside(x, y)) return false; for (var w : layout().windows.reversed()) { var v = views.get(w.id); if (v == null || !w.show || !v.rect.contains(x, y)) continue; activeWindow = w.id; if (y < v.rect.y() + 12 && w.tabs.size() > 1) { int index = Math.floorMod(w.tabs.indexOf(w.selected()) + (amount > 0 ? -1 : 1), w.tabs.size()); w.active = w.tabs.get(index).id; saved(); } else v.target = ChatLayout.clamp(v.target + amount * (class_310.method_1551().method_74187() ? 1 : 3), 0, Math.max(0, v.lines.size() - v.capacity)); return true; } return false; }
	/**
	 * Pages by capacity − 1 so one line stays visible across the jump.
	 */
	public static void page(int direction) { dismissMenu(); var v = views.get(activeWindow); if (v == null) v = views.values().stream().findFirst().orElse(null); if (v != null) v.target = ChatLayout.clamp(v.target + direction * (v.capacity - 1), 0, Math.max(0, v.lines.size() - v.capacity)); }
	// only while the game window is active and hovered by the cursor
	private static boolean pointerInside(double x, double y) { class_310 mc = class_310.method_1551(); return ChatGeometry.insideViewport(x, y, sw, sh) && mc.method_1569() && GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), GLFW.GLFW_HOVERED) == GLFW.GLFW_TRUE; }
	/**
	 * A drag that moved has already changed geometry, so it is saved.
	 */
	public static void unfocus() { boolean moved = drag != null && drag.moved; drag = null; menu = null; guides = null; if (moved) saved(); }
	/**
	 * Static-only class; never instantiated.
	 */
	private ChatSystem() {}
}
