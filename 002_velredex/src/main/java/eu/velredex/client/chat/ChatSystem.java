/*
 * Draws a multi-window, multi-tab chat overlay over the game's message list and handles the mouse
 * input that edits it. Each arriving message is stamped with an arrival time and sender metadata.
 * Each render pass then routes the shared history through every shown window's selected tab, wraps
 * the lines, caches the result in a per-window View, and records hit rectangles for tabs and
 * message rows. The click, drag, release, scroll and page handlers read those rectangles, views
 * and the stored GUI size, so they act on whatever the previous render produced. A global revision
 * counter, bumped by invalidate, tells each View to rebuild its lines, and unfocus or clear drop
 * the static drag, menu and guide state.
 */
package eu.velredex.client.chat;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.joml.Matrix3x2f;
import org.lwjgl.glfw.GLFW;

public final class ChatSystem {
    /**
     * Arrival timestamps in System.nanoTime units, drive the slide and fade-in. Weak keys let
     * entries disappear once the message is no longer referenced. A message with no entry is
     * treated as having no arrival time.
     */
    private static final Map<GuiMessage, Long> arrivals = new WeakHashMap<>();
    /**
     * One View per window id. Render removes entries for deleted windows, and only after the
     * revision changes.
     */
    private static final Map<String, View> views = new HashMap<>();
    /**
     * Compared by identity, so a different layout object clears every cached view on the next
     * render.
     */
    private static ChatLayout previousLayout;
    /**
     * Bumped by invalidate. Each View records the value it was built at and rebuilds its lines
     * when the two differ.
     */
    private static int revision;
    /**
     * GUI width and height from the last render pass. The input handlers reuse them, so they
     * describe the previous frame.
     */
    private static int sw;
    private static int sh;

    /**
     * Starts at -1 so the first syncFriends call always loads the set.
     */
    private static long friendsRevision = -1;
    private static Set<UUID> friends = Set.of();

    // Sender metadata captured when each message arrives, bounded by sourceOrder.
    private static final Map<GuiMessage, ChatLayout.MessageInfo> sources = new IdentityHashMap<>();
    /**
     * Insertion order of captured messages, oldest first. It evicts from the front past 2048
     * entries and also serves as the newest-first source for recentText and recentPreview.
     */
    private static final ArrayDeque<GuiMessage> sourceOrder = new ArrayDeque<>();
    /**
     * The message list from the latest render call, newest first. messages() filters it without
     * rendering.
     */
    private static List<GuiMessage> history = List.of();

    /** Returns the source metadata captured for a message, with the current friend status. */
    private static ChatLayout.MessageInfo info(GuiMessage message) {
        // Messages captured before tracking began, or evicted after 2048 newer ones, fall back to
        // UNKNOWN. Their sender is then null and they never count as a friend. Friend status is
        // recomputed from the current set on each call rather than stored.
        ChatLayout.MessageInfo origin = sources.getOrDefault(message, ChatLayout.MessageInfo.UNKNOWN);
        UUID sender = origin.sender();
        return new ChatLayout.MessageInfo(
                sender,
                sender != null && friends.contains(sender),
                origin.server(),
                Minecraft.getInstance().getUser().getName());
    }

    /**
     * Rebuilds the accepted-friend UUID set only when the account service reports a new revision.
     * It then invalidates so every view re-routes, because tab filters can depend on friend
     * status.
     */
    private static void syncFriends() {
        long next = AccountService.revision();
        if (next == friendsRevision) return;
        friendsRevision = next;
        friends = AccountService.state().friends().stream()
                .filter(f -> f.accepted())
                .map(f -> f.uuid())
                .collect(Collectors.toUnmodifiableSet());
        invalidate();
    }
    /**
     * The revision at which views were last pruned against the window list. Starting at -1 forces
     * a prune on the first render.
     */
    private static int prunedRevision = -1;
    private static long fontGeneration = -1;
    /**
     * Id of the window last clicked or scrolled. page() scrolls this window and falls back to any
     * view when it has none.
     */
    private static String activeWindow;
    /**
     * Clickable message rows rebuilt on every focused render in draw order. Lookups walk it from
     * the end so the topmost window wins.
     */
    private static final List<Hit> hits = new ArrayList<>();
    /**
     * Tab rectangles collected by drawHeader during the last render, clipped to the visible header
     * strip.
     */
    private static final List<TabHit> tabs = new ArrayList<>();
    private static Drag drag;
    private static Menu menu;
    /**
     * A search result waiting to be scrolled into view. Render consumes it on the next focused
     * frame for the matching window.
     */
    private static SearchFocus pendingFocus;
    /**
     * Snap result from the last drag step. Render draws its guide lines only while a drag has
     * moved.
     */
    private static ChatGeometry.Snap guides;

    private record SearchFocus(String window, GuiMessage message) {}

    /**
     * Horizontal start and bottom inset of the chat input box, passed to every ChatGeometry.bounds
     * call so windows are placed relative to it.
     */
    private static double inputLeft = 2;
    private static int inputInset = 14;

    public static void inputBounds(double left, int bottomInset) {
        inputLeft = left;
        inputInset = bottomInset;
    }
    /**
     * Cursor requested by drawResize for corner edges other than 6 and 9, i.e. top-left (5) and
     * bottom-right (10).
     */
    private static final CursorType DIAGONAL_NW = CursorType.createStandardCursor(
            221191, "pixo_resize_nwse", CursorTypes.RESIZE_ALL);
    /**
     * Cursor requested by drawResize for the top-right (6) and bottom-left (9) corner edge codes.
     */
    private static final CursorType DIAGONAL_NE = CursorType.createStandardCursor(
            221192, "pixo_resize_nesw", CursorTypes.RESIZE_ALL);

    /**
     * Smoothing state seen at the previous render. A change clears all views so cached motion and
     * scroll state start over.
     */
    private static boolean smoothWasOn;

    private static int accent() { return 0xFFFFFFFF; }

    public static boolean custom() { return PixoClient.on("chat"); }
    public static boolean replaces() { return custom(); }
    /**
     * True only when the custom chat is on, its smooth option is set, and the profile allows
     * animations.
     */
    public static boolean smooth() {
        return custom()
                && PixoClient.bool("chat", "smooth")
                && PixoClient.config().profile().animations;
    }
    public static ChatLayout layout() { return PixoClient.config().profile().chat; }

    /**
     * Fraction of the configured duration (in milliseconds) elapsed since a nanoTime stamp. With a
     * 200 ms duration and 100 ms elapsed, 100e6 / (200 * 1e6) gives 0.5. It returns 1 at once when
     * smoothing is off or the duration is zero or negative.
     */
    public static double progress(long since, long now) {
        if (!smooth()) return 1.0;
        double ms = PixoClient.number("chat", "duration");
        return ms <= 0.0 ? 1.0 : ChatLayout.clamp((now - since) / (ms * 1_000_000.0), 0.0, 1.0);
    }

    /**
     * Cubic ease-out that starts fast and settles at 1. For example t = 0.5 gives 1 - 0.5^3 =
     * 0.875.
     */
    public static double ease(double t) {
        return 1.0 - Math.pow(1.0 - t, 3.0);
    }

    public static void invalidate() { revision++; }

    /**
     * Also drops every cached wrap and scroll position, so lines are re-split at the next render
     * rather than only re-routed.
     */
    public static void rewrap() {
        views.clear();
        invalidate();
    }

    /**
     * Marks views stale and persists the config in the background after any change a user makes to
     * windows or tabs.
     */
    public static void saved() {
        invalidate();
        PixoClient.saveAsync(null);
    }

    /**
     * Reports whether a menu was open, so a caller can consume the key or click that closed it.
     */
    public static boolean dismissMenu() {
        var open = menu != null;
        menu = null;
        return open;
    }

    /**
     * Resets all per-message and interaction state. It also clears the stored history, so
     * messages() returns nothing until the next render.
     */
    public static void clear() {
        arrivals.clear();
        TwitchImages.clear();
        sources.clear();
        sourceOrder.clear();
        history = List.of();
        views.clear();
        hits.clear();
        tabs.clear();
        drag = null;
        menu = null;
        pendingFocus = null;
        invalidate();
    }

    /**
     * Friends are synced first so the routing below sees the current set. Metadata is captured
     * even when the custom chat is off; only filter sounds depend on it being on.
     */
    public static void incoming(GuiMessage message) {
        syncFriends();
        arrivals.put(message, System.nanoTime());
        // Capture the current sender now; the table is capped independently of vanilla's history.
        sources.put(message, new ChatLayout.MessageInfo(ChatHeads.sender, false, ChatHeads.serverSystem));
        sourceOrder.addLast(message);
        while (sourceOrder.size() > 2048) sources.remove(sourceOrder.removeFirst());
        invalidate();
        if (!custom()) return;
        var own = own(message);
        var text = message.content().getString();
        // Each distinct sound plays at most once per message, even if several filters match.
        java.util.Set<String> played = new java.util.HashSet<>();
        for (var window : layout().windows) {
            for (var tab : window.tabs) for (var filter : tab.filters) {
                if (filter.playSound && filter.matches(text, own, info(message))
                        && played.add(filter.sound)) play(filter.sound);
            }
        }
    }

    /**
     * Maps a filter's sound name to a UI sound. Any unrecognised name, including an empty one,
     * plays the note-block pling.
     */
    public static void play(String sound) {
        SoundEvent event = switch (sound) {
            case "Bell" -> SoundEvents.BELL_BLOCK;
            case "Experience" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
            case "Click" -> SoundEvents.UI_BUTTON_CLICK.value();
            default -> SoundEvents.NOTE_BLOCK_PLING.value();
        };
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0f, 0.5f));
    }

    /**
     * Resolves the sender from the message text through ChatHeads and compares it with the local
     * player's UUID. The result is false when no sender resolves or no player exists.
     */
    private static boolean own(GuiMessage m) {
        var mc = Minecraft.getInstance();
        var sender = ChatHeads.resolve(m.content());
        return sender != null && mc.player != null && sender.equals(mc.player.getUUID());
    }

    /**
     * One wrapped row. part is the index within its message's wrapped parts, so 0 is the first
     * row. arrival is Long.MIN_VALUE when no timestamp was recorded.
     */
    private record Line(GuiMessage source, FormattedCharSequence text,
                        ChatLayout.Filter filter, int part, long arrival) {}

    /**
     * Per-window cached layout plus scroll and animation state. Input handlers read the values
     * left here by the last draw.
     */
    private static final class View {
        /**
         * Wrapped parts per message at a given width. retain trims it to the current history and
         * width before reuse.
         */
        final ChatLineCache<GuiMessage, List<FormattedCharSequence>> wrapped = new ChatLineCache<>();
        /**
         * Rows indexed from the bottom, so index 0 is the newest message's last part.
         */
        List<Line> lines = List.of();
        int revision = -1;
        int width;
        String tab;
        /**
         * Scroll offset in lines from the bottom, possibly fractional while animating toward
         * target.
         */
        double scroll;
        double target;
        final ChatArrivalMotion motion = new ChatArrivalMotion();
        /**
         * nanoTime of the previous frame. A value of 0 means no frame has been drawn yet.
         */
        long frame;
        ChatGeometry.Rect rect;
        List<ChatMessageArea.Row<GuiMessage>> rows = List.of();
        GuiMessage highlighted;
        // Layout inputs of the last drawn pass, reused by input handling.
        double lineHeight = 9.0;
        double scale = 1.0;
        double slide;
        /**
         * Number of full rows that fit in the text area, always at least 1.
         */
        int capacity;
    }

    /**
     * Clickable message row. bounds is clipped to the text area, textX is the unscaled screen x
     * where text starts, and scale converts pointer offsets into font units.
     */
    private record Hit(ChatGeometry.Rect bounds, FormattedCharSequence text, double textX,
                       double scale, GuiMessageTag tag, GuiMessage source,
                       ChatLayout.Window window, ChatLayout.Tab tab) {}
    private record TabHit(ChatLayout.Window window, ChatLayout.Tab tab, ChatGeometry.Rect rect) {}

    /**
     * Press state from click until release. edge is a bitmask (1 left, 2 right, 4 top, 8 bottom),
     * tab is set when the press began on a tab, bar marks a scrollbar drag, and moved becomes true
     * after 4 px of travel.
     */
    private static final class Drag {
        ChatLayout.Window window;
        ChatLayout.Tab tab;
        ChatGeometry.Rect start;
        int edge;
        double x;
        double y;
        boolean moved;
        boolean bar;

        Drag(ChatLayout.Window w, ChatGeometry.Rect r, double x, double y) {
            window = w;
            start = r;
            this.x = x;
            this.y = y;
        }
    }
    /**
     * message is null for window and tab menus, which show the shorter action list. opened drives
     * the fade-in.
     */
    private record Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y,
                        GuiMessage message, long opened) {
        Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y) {
            this(window, tab, x, y, null, System.nanoTime());
        }
    }

    /**
     * Draws the custom chat windows for both focused and passive display. When the custom
     * chat is off, hidden or suppressed, only the interaction state is dropped.
     */
    public static void render(GuiGraphicsExtractor g, Font font, List<GuiMessage> messages,
                              int ticks, int mx, int my, boolean focused) {
        // Stored before the early return so messages() works even when the overlay is not drawn.
        history = messages;
        syncFriends();
        var mc = Minecraft.getInstance();
        sw = g.guiWidth();
        sh = g.guiHeight();
        hits.clear();
        tabs.clear();
        // Highlights are recomputed every frame. Any view whose window is hidden this frame keeps
        // null, so no dots are drawn for it.
        for (var view : views.values()) view.highlighted = null;
        if (!custom() || mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN
                || PixoClient.hideHudForDebug()) {
            unfocus();
            return;
        }
        var config = layout();
        ChatGeometry.upgrade(config, sw, sh);
        // Expanded means background and header are drawn and lines stay fully opaque. Otherwise
        // lines fade out by age.
        boolean expanded = focused || PeekChat.visible();
        boolean animate = smooth();
        boolean pointer = focused && pointerInside(mx, my);
        // Animation duration in nanoseconds, forced to 0 when smoothing is off. That disables both
        // the slide and the arrival fade.
        double duration = animate ? Math.max(0.0, PixoClient.number("chat", "duration")) * 1_000_000.0 : 0.0;
        boolean fadeArrival = animate && PixoClient.bool("chat", "fade");
        if (config != previousLayout || TextCache.generation() != fontGeneration || smoothWasOn != animate) {
            views.clear();
            previousLayout = config;
            fontGeneration = TextCache.generation();
            smoothWasOn = animate;
        }
        // Pruning runs once per revision and keeps only views whose id still belongs to a
        // configured window.
        if (prunedRevision != revision) {
            var ids = new HashSet<String>();
            for (var w : config.windows) ids.add(w.id);
            views.keySet().removeIf(id -> !ids.contains(id));
            prunedRevision = revision;
        }
        if (!pointer) unfocus();
        long now = System.nanoTime();
        // Searched in reverse draw order so the topmost window under the pointer wins. It is null
        // while dragging or while a menu is open, which suppresses hover highlighting.
        var hoverWindow = pointer && drag == null && menu == null
                ? config.windows.reversed().stream()
                        .filter(candidate -> candidate.show && ChatGeometry.bounds(candidate, sw, sh, inputLeft, inputInset)
                                .contains(mx, my))
                        .findFirst().orElse(null)
                : null;

        for (var window : config.windows) {
            if (!window.show) continue;
            var view = views.computeIfAbsent(window.id, ignored -> new View());
            var tab = window.selected();
            if (!focused) {
                // Unfocused chat always shows the newest lines.
                view.target = 0.0;
                view.scroll = 0.0;
            }
            double scale = mc.options.chatScale().get();
            var r = ChatGeometry.bounds(window, sw, sh, inputLeft, inputInset);
            view.rect = r;
            view.scale = scale;
            // Row height is the vanilla line spacing, floored to at least 9 px and then scaled.
            // With spacing 0.5 and scale 1, (int) 13.5 gives 13 px.
            view.lineHeight = Math.max(9, (int) (9 * (mc.options.chatLineSpacing().get() + 1))) * scale;
            int header = 12;
            int padding = 5;
            double bottom = r.y() + r.h() - padding;
            double top = r.y() + header + padding;
            // Example with window height 100 and 9 px rows: the text area is 100 - 12 - 10 = 78
            // px, which fits 8 rows.
            view.capacity = Math.max(1, (int) ((bottom - top) / view.lineHeight));
            // Wrap width in unscaled font units, never below 24. A 320 px wide window at scale 1
            // wraps at 320 - 10 - 24 = 286.
            int wrap = Math.max(24, (int) ((r.w() - padding * 2 - 24) / scale));

            // Lines are rebuilt when the global revision moves, the wrap width changes, or another
            // tab is selected.
            if (view.revision != revision || view.width != wrap || !tab.id.equals(view.tab)) {
                boolean sameTab = tab.id.equals(view.tab);
                // Index of the row at the bottom of the viewport. It is -1 for an empty list,
                // which disables the anchor.
                int anchorIndex = Math.min((int) Math.floor(view.scroll), view.lines.size() - 1);
                // An anchor is kept only when the user is scrolled up in the same tab at the same
                // width. At the bottom, new lines simply push content up.
                Line anchor = sameTab && view.target > 0 && view.width == wrap && anchorIndex >= 0
                        ? view.lines.get(anchorIndex) : null;

                view.wrapped.retain(messages, wrap);
                ArrayList<Line> result = new ArrayList<>();
                // Arrival motion is rebuilt from scratch with every message that has a timestamp.
                // The slide then reflects only rows routed into this tab.
                view.motion.clear();
                for (GuiMessage message : messages) {
                    // The route decides whether this tab shows the message and which filter, if
                    // any, colours it.
                    ChatLayout.Match route = config.route(
                            tab, message.content().getString(), own(message), info(message));
                    if (!route.visible()) continue;
                    List<FormattedCharSequence> parts = view.wrapped.get(
                            message, () -> message.splitLines(font, wrap));
                    Long arrived = arrivals.get(message);
                    long arrival = arrived == null ? Long.MIN_VALUE : arrived;
                    if (arrived != null) {
                        view.motion.add(arrival, parts.size(), now, duration);
                    }
                    // Lines are indexed from the bottom up, so each message's parts go in reverse.
                    for (int i = parts.size() - 1; i >= 0; i--) {
                        result.add(new Line(message, parts.get(i), route.highlight(), i, arrival));
                    }
                }
                if (!sameTab) {
                    view.scroll = view.target = 0;
                } else if (anchor != null) {
                    // New arrivals are immediate, but the lines the user was reading
                    // must not jump. Keep the same wrapped part in view across the relayout.
                    for (int i = 0; i < result.size(); i++) {
                        Line candidate = result.get(i);
                        if (candidate.source == anchor.source && candidate.part == anchor.part) {
                            // Example: the anchor row was at index 5, and two new one-row messages
                            // now precede it at index 7. Both target and scroll rise by 2, so the
                            // same text stays on screen.
                            view.target += i - anchorIndex;
                            view.scroll += i - anchorIndex;
                            break;
                        }
                    }
                }
                view.lines = result;
                view.revision = revision;
                view.width = wrap;
                view.tab = tab.id;
            }
            // Centres the searched message. At index 40 with capacity 10 the scroll becomes 35.
            // The request is dropped even when the message is not found.
            if (focused && pendingFocus != null && pendingFocus.window.equals(window.id)) {
                for (int i = 0; i < view.lines.size(); i++) {
                    if (view.lines.get(i).source == pendingFocus.message) {
                        view.scroll = view.target = Math.max(0, i - view.capacity / 2);
                        break;
                    }
                }
                pendingFocus = null;
            }
            // target stays in 0..(lines - capacity), so short lists always stay pinned to the
            // bottom.
            view.target = ChatLayout.clamp(view.target, 0, Math.max(0, view.lines.size() - view.capacity));
            // The first frame uses dt = 1 s, which makes scroll effectively snap. Later frames cap
            // dt at 0.1 s so a stall does not overshoot.
            double dt = view.frame == 0 ? 1.0 : Math.min(0.1, (now - view.frame) / 1_000_000_000.0);
            view.frame = now;
            // Exponential approach toward target. At 60 fps, 1 - exp(-0.4) is about 0.33 of the
            // remaining gap per frame.
            view.scroll = animate ? view.scroll + (view.target - view.scroll) * (1 - Math.exp(-dt * 24.0)) : view.target;
            if (Math.abs(view.scroll - view.target) < 0.01) view.scroll = view.target;
            // Remaining slide converted from rows to pixels. Rows are drawn that far lower and
            // rise as the motion completes.
            double slide = view.motion.remainingLines(now, duration) * view.lineHeight;
            // The entrance slide only applies at the bottom and never exceeds the text area.
            view.slide = view.target == 0 ? Math.min(slide, bottom - top) : 0;
            if (expanded) {
                rounded(g, ChatGeometry.body(r), window.rounded, window.background << 24);
                drawHeader(g, font, window, r, focused, mx, my);
            }

            // Clips message rows to the text area between the header and bottom padding.
            g.enableScissor((int) r.x(), (int) top, (int) (r.x() + r.w()), (int) bottom);
            // Starting one row below floor(scroll), and the extra rows in the loop bound, cover
            // rows that are partly visible during a fractional scroll or slide.
            int start = Math.max(0, (int) Math.floor(view.scroll) - 1);
            var rowAreas = new ArrayList<ChatMessageArea.Row<GuiMessage>>();
            var content = ChatMessageArea.content(r, top, bottom);
            // Message rows are only collected for hit-testing while chat is focused.
            if (focused) {
                for (int i = start; i < Math.min(view.lines.size(), start + view.capacity + 3 + (int) (view.slide / view.lineHeight)); i++) {
                    // Row i sits one row height above the bottom when i equals scroll. Each extra
                    // index moves it up one row, and the slide shifts it down.
                    double y = bottom - (i - view.scroll + 1) * view.lineHeight + view.slide;
                    if (y < bottom && y + view.lineHeight > top) rowAreas.add(new ChatMessageArea.Row<>(
                            view.lines.get(i).source,
                            new ChatGeometry.Rect(content.x(), Math.max(top, y),
                                    content.w(), Math.min(bottom, y + view.lineHeight) - Math.max(top, y))));
                }
            }
            view.rows = rowAreas;
            // An open menu keeps its own message highlighted. Otherwise the row under the pointer
            // in the hovered window is highlighted, and nothing is when the message menu option is
            // off.
            view.highlighted = !PixoClient.bool("chat", "message_menu") ? null
                    : menu != null ? (menu.window == window ? menu.message : null)
                    : hoverWindow == window ? ChatMessageArea.at(rowAreas, mx, my) : null;
            for (int i = start; i < Math.min(view.lines.size(), start + view.capacity + 3 + (int) (view.slide / view.lineHeight)); i++) {
                var line = view.lines.get(i);
                double y = bottom - (i - view.scroll + 1) * view.lineHeight + view.slide;
                if (y >= bottom || y + view.lineHeight <= top) continue;
                // Unexpanded rows stay opaque for 180 ticks and then fade linearly to 0 at 200. At
                // age 190 this gives 0.5, squared below to 0.25.
                double fade = expanded ? 1.0
                        : ChatLayout.clamp((1.0 - (ticks - line.source.addedTime()) / 200.0) * 10.0, 0, 1);
                double appear = duration <= 0 || line.arrival == Long.MIN_VALUE
                        ? 1.0 : ChatLayout.clamp((now - line.arrival) / duration, 0, 1);
                double alpha = fade * fade * (fadeArrival ? ease(appear) : 1.0);
                if (alpha < 0.015) continue;
                // The chat opacity option is mapped into the range 0.1..1 before scaling by alpha,
                // giving an 8-bit alpha.
                int a = (int) (255.0 * alpha * (mc.options.chatOpacity().get() * 0.9 + 0.1));
                // Expects a filter colour written as a hex string after one leading character, and
                // reads it as RGB.
                int color = line.filter != null && line.filter.colorBackground
                        ? Integer.parseInt(line.filter.color.substring(1), 16) : 0;
                // Collapsed chat draws a per-row backdrop scaled by the window background alpha.
                // Expanded chat does so only for filter-coloured rows, since the window body is
                // already filled.
                if (!expanded || (line.filter != null && line.filter.colorBackground)) {
                    g.fill((int) r.x(), (int) y, (int) (r.x() + r.w()), (int) (y + view.lineHeight),
                            ((int) (alpha * window.background) << 24) | color);
                }
                if (line.source == view.highlighted) {
                    g.fill((int) content.x(), (int) y, (int) (content.x() + content.w()),
                            (int) Math.ceil(y + view.lineHeight), 0x456D5386);
                }
                double tx = r.x() + padding;
                // Centres the 8 px glyph height, scaled, within the row height.
                double ty = y + (view.lineHeight - 8 * scale) / 2.0;
                g.pose().pushMatrix();
                g.pose().translate((float) tx, (float) ty);
                g.pose().scale((float) scale, (float) scale);
                g.text(font, NameEffects.sequence(line.text, "chat"), 0, 0, (a << 24) | 0xFFFFFF, true);
                // Twitch emote images are drawn over their text spans.
                TwitchImages.draw(g, font, line.text, a);
                var head = ChatHeads.enabled() ? ChatHeads.head(line.text) : null;
                if (head != null && mc.getConnection() != null) {
                    var info = mc.getConnection().getPlayerInfo(head);
                    // Draws the sender's 8 px face at the row origin in scaled space, and only
                    // when the player is present in the connection's player list.
                    if (info != null) PlayerFaceExtractor.extractRenderState(g, info.getSkin(), 0, 0, 8, (a << 24) | 0xFFFFFF);
                }
                var tag = line.source.tag();
                if (tag != null) {
                    // Full-height indicator bar at the line start; the icon follows the first line's text.
                    g.fill(-2, 0, -1, (int) (view.lineHeight / scale), (a << 24) | tag.indicatorColor());
                    if (line.part == 0 && tag.icon() != null) tag.icon().extractRenderState(g, font.width(line.text) + 4, 0);
                }
                g.pose().popMatrix();
                // Hit rectangles match the clipped row bounds used for rowAreas, so clicks and
                // highlights agree.
                if (focused) hits.add(new Hit(new ChatGeometry.Rect(content.x(),
                        Math.max(top, y), content.w(), Math.min(bottom, y + view.lineHeight) - Math.max(top, y)),
                        line.text, tx, scale,
                        tag, line.source, window, tab));
            }
            g.disableScissor();

            // Thumb size is proportional to the visible share and at least 12 px. With 10 of 40
            // rows in an 80 px track it is 20 px; at scroll 0 it sits at the bottom.
            if (focused && view.lines.size() > view.capacity) {
                double track = bottom - top;
                double thumb = Math.max(12, track * view.capacity / view.lines.size());
                double max = view.lines.size() - view.capacity;
                double sy = top + (track - thumb) * (1.0 - view.scroll / max);
                g.fill((int) (r.x() + r.w() - 8), (int) top,
                        (int) (r.x() + r.w() - 5), (int) bottom, 0x66352B40);
                g.fill((int) (r.x() + r.w() - 8), (int) sy,
                        (int) (r.x() + r.w() - 5), (int) (sy + thumb), accent());
            }
            // Resize feedback is drawn for every shown window while the pointer is inside the
            // viewport.
            if (pointer) drawResize(g, r, mx, my);
        }

        if (focused) {
            if (guides != null && drag != null && drag.moved) {
                if (guides.vertical() != null)
                    g.fill(guides.vertical(), 0, guides.vertical() + 1, sh, 0x99FFFFFF);
                if (guides.horizontal() != null)
                    g.fill(0, guides.horizontal(), sw, guides.horizontal() + 1, 0x99FFFFFF);
            }

            // Delayed messages are only released when the player clicks this notice.
            var listener = mc.gui.chatListener();
            long queued = listener.queueSize();
            // The box drawn here matches the hit area that click() checks before anything else.
            if (queued > 0) {
                PixelStyle.box(g, 4, sh - 30, 180, 14, 0xDD000000, 0xFF777777);
                PixelStyle.text(g, "Queued messages: " + queued + "  >", 8, sh - 27, 0xFFFFFFFF);
            }

            // Draws the three-dot trigger on each highlighted message span. click() opens the
            // message menu when this trigger is pressed with the left button.
            if (PixoClient.bool("chat", "message_menu")) for (var view : views.values()) {
                if (view.highlighted == null) continue;
                var span = ChatMessageArea.span(view.rows, view.highlighted);
                if (span == null) continue;
                var trigger = ChatMessageArea.dots(span);
                int rx = (int) trigger.x(), ry = (int) trigger.y();
                int dotY = (int) Math.round(trigger.y() + trigger.h() / 2.0) - 1;
                for (int i = 0; i < 3; i++) {
                    g.fill(rx + 3 + i * 3, dotY, rx + 5 + i * 3, dotY + 2, PixelStyle.WHITE);
                }
            }
            // An open menu replaces hover tooltips, and no tooltip is drawn during a drag.
            if (menu != null) {
                drawMenu(g, font, mx, my);
            } else if (pointer && drag == null) {
                var style = styleAt(mx, my);
                if (style != null) g.componentHoverEffect(font, style, mx, my);
            }
        }
    }

    /**
     * Fills a rectangle with circular corners. Each corner row is inset by where a circle of
     * radius rad crosses that row's centre. With rad 4, row 0 insets 3 px and row 3 insets 1 px.
     * The radius is capped at half the smaller side.
     */
    private static void rounded(GuiGraphicsExtractor g, ChatGeometry.Rect r, int radius, int color) {
        int x = (int) r.x(), y = (int) r.y(), w = (int) r.w(), h = (int) r.h();
        int rad = Math.min(radius, Math.min(w, h) / 2);
        g.fill(x, y + rad, x + w, y + h - rad, color);
        for (int row = 0; row < rad; row++) {
            int inset = (int) Math.ceil(rad - Math.sqrt(rad * rad
                    - Math.pow(rad - row - 0.5, 2)));
            g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            g.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
        }
    }

    /**
     * Draws tabs of at most 104 px each in a 12 px strip, leaving the right 24 px for the plus and
     * menu buttons. When the tabs overflow, leading tabs are skipped until the selected one fits.
     */
    private static void drawHeader(GuiGraphicsExtractor g, Font font, ChatLayout.Window w,
                                   ChatGeometry.Rect r, boolean focused, int mx, int my) {
        int x = (int) r.x(), y = (int) r.y(), right = (int) (r.x() + r.w());
        int controls = right - 24;
        int cursor = x + 1;
        int available = Math.max(20, controls - cursor);
        int total = 0;
        for (var t : w.tabs) total += Math.min(104, TextCache.width(font, t.name) + 6);
        int begin = 0;
        if (total > available) {
            int selected = Math.max(0, w.tabs.indexOf(w.selected()));
            int used = 0;
            for (int i = 0; i <= selected; i++) {
                used += Math.min(104, TextCache.width(font, w.tabs.get(i).name) + 6);
            }
            // Example: 60 px available and tabs of 30, 30 and 40 with the third selected. used
            // starts at 100, and skipping two tabs brings it to 40, so drawing begins at the
            // selected tab.
            while (begin < selected && used > available) {
                used -= Math.min(104, TextCache.width(font, w.tabs.get(begin++).name) + 6);
            }
        }
        g.enableScissor(x, y, controls, y + 12);
        for (int i = begin; i < w.tabs.size() && cursor < controls; i++) {
            var t = w.tabs.get(i);
            int tw = Math.min(104, TextCache.width(font, t.name) + 6);
            boolean selected = t.id.equals(w.active);
            g.fill(cursor, y, cursor + tw, y + 12, selected ? 0x88000000 : 0x44000000);
            TextCache.draw(g, font, TextCache.trim(font, t.name, tw - 6), cursor + 3, y + 2,
                    selected ? accent() : 0xFFAAAAAA, true);
            // Each drawn tab is recorded for clicks, and its rectangle is cut at the controls so a
            // clipped tab does not overlap the buttons.
            tabs.add(new TabHit(w, t, new ChatGeometry.Rect(cursor, y, Math.min(tw, controls - cursor), 12)));
            cursor += tw;
        }
        g.disableScissor();
        // The plus button sits 24 px from the right edge and the three-bar menu button 12 px from
        // it. click() tests these same offsets.
        if (focused) {
            int px = controls, sx = right - 12;
            g.fill(px, y, px + 11, y + 12, 0x55000000);
            g.fill(sx, y, right - 1, y + 12, 0x55000000);
            g.fill(px + 5, y + 2, px + 6, y + 9, accent());
            g.fill(px + 2, y + 5, px + 9, y + 6, accent());
            for (int i = 0; i < 3; i++) g.fill(sx + 2, y + 2 + i * 3, sx + 9, y + 3 + i * 3, accent());
        }
    }

    /**
     * Edge code from ChatGeometry, except that a right-edge hit inside the scrollbar column of a
     * scrollable view returns 0, so scrollbar dragging takes priority there. The view is matched
     * by rectangle identity.
     */
    private static int resizeEdge(ChatGeometry.Rect r, double x, double y) {
        int edge = ChatGeometry.bodyEdge(r, x, y, sw, sh);
        if (edge == 2 && x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4) {
            for (var view : views.values()) {
                if (view.rect == r && view.lines.size() > view.capacity) return 0;
            }
        }
        return edge;
    }

    /**
     * During an edge drag of this window, its edge stays shown even when the pointer leaves the
     * border.
     */
    private static void drawResize(GuiGraphicsExtractor g, ChatGeometry.Rect r, int mx, int my) {
        int e = (drag != null && drag.edge != 0 && drag.window != null
                && ChatGeometry.bounds(drag.window, sw, sh, inputLeft, inputInset).equals(r))
                ? drag.edge : resizeEdge(r, mx, my);
        if (e == 0) return;
        r = ChatGeometry.body(r);
        // A corner has both a horizontal bit (1 or 2) and a vertical bit (4 or 8).
        boolean corner = (e & 3) != 0 && (e & 12) != 0;
        boolean reverse = e == 6 || e == 9;
        g.requestCursor(corner ? (reverse ? DIAGONAL_NE : DIAGONAL_NW)
                : ((e & 3) != 0 ? CursorTypes.RESIZE_EW : CursorTypes.RESIZE_NS));
        int x = (int) r.x(), y = (int) r.y(), right = (int) (r.x() + r.w()),
                bottom = (int) (r.y() + r.h());
        int color = accent();
        if ((e & 1) != 0) g.fill(x, y, x + 1, bottom, color);
        if ((e & 2) != 0) g.fill(right - 1, y, right, bottom, color);
        if ((e & 4) != 0) g.fill(x, y, right, y + 1, color);
        if ((e & 8) != 0) g.fill(x, bottom - 1, right, bottom, color);
        // Draws a 7x7 corner glyph made of a diagonal and two short arms, mirrored horizontally
        // for the top-right and bottom-left corners.
        if (corner) {
            int cx = (e & 1) != 0 ? x + 2 : right - 9;
            int cy = (e & 4) != 0 ? y + 2 : bottom - 9;
            for (int row = 0; row < 7; row++) for (int col = 0; col < 7; col++) {
                if (row == col || row == 0 && col < 4 || col == 0 && row < 4
                        || row == 6 && col > 2 || col == 6 && row > 2) {
                    int px = cx + (reverse ? 6 - col : col);
                    g.fill(px, cy + row, px + 1, cy + row + 1, color);
                }
            }
        }
    }

    /**
     * Draws the context menu over the chat with its actions, highlighting the 21 px row under the
     * pointer. The message menu adds a separator rule above the fourth row.
     */
    private static void drawMenu(GuiGraphicsExtractor g, Font font, int mx, int my) {
        boolean message = menu.message != null;
        var items = ChatContextActions.actions(message);
        g.nextStratum();
        // Fades in over 150 ms when menu animations are on; the opacity push is always popped.
        float alpha = MenuEffects.animated()
                ? (float) ease(Math.min(1.0, (System.nanoTime() - menu.opened) / 150_000_000.0)) : 1.0f;
        var old = UiOpacity.push(g, alpha);
        ChatPopup.panel(g, menu.x, menu.y, 174, ChatContextActions.height(message));
        if (message) {
            int y = menu.y + ChatContextActions.rowY(true, 3) - 4;
            g.fill(menu.x + 10, y, menu.x + 164, y + 1, 0xFF4B365F);
        }
        // Row positions come from ChatContextActions, the same source click() uses to map a y
        // offset back to an action.
        for (int i = 0; i < items.size(); i++) {
            int y = menu.y + ChatContextActions.rowY(message, i);
            if (ChatMessageArea.contains(new ChatGeometry.Rect(menu.x + 3, y, 168, 21), mx, my))
                g.fill(menu.x + 3, y, menu.x + 171, y + 21, 0x906B3C96);
            drawActionIcon(g, items.get(i), menu.x + 10, y + 6);
            PixelStyle.text(g, items.get(i).label, menu.x + 28, y + 7, accent());
        }
        UiOpacity.pop(g, old);
    }

    /**
     * Pixel icons for the menu actions. Actions without their own branch get a plus sign, and RULE
     * adds a small mark at its lower right.
     */
    private static void drawActionIcon(GuiGraphicsExtractor g, ChatContextActions.Action action,
                                       int x, int y) {
        if (action == ChatContextActions.Action.COPY) {
            g.fill(x + 2, y, x + 9, y + 10, 0xFFF8F3FF);
            g.fill(x + 3, y + 2, x + 8, y + 3, 0xEF201A29);
            g.fill(x + 3, y + 5, x + 8, y + 6, 0xEF201A29);
            g.fill(x, y + 2, x + 1, y + 12, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.SEARCH) {
            g.fill(x, y, x + 7, y + 1, 0xFFF8F3FF);
            g.fill(x, y + 1, x + 1, y + 7, 0xFFF8F3FF);
            g.fill(x + 6, y + 1, x + 7, y + 7, 0xFFF8F3FF);
            g.fill(x, y + 6, x + 7, y + 7, 0xFFF8F3FF);
            for (int i = 0; i < 4; i++) g.fill(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.EDIT) {
            // Diagonal pencil stroke.
            for (int i = 0; i < 7; i++) g.fill(x + i, y + 8 - i, x + i + 3, y + 10 - i, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.NEW_WINDOW) {
            g.fill(x, y, x + 11, y + 10, 0xFFF8F3FF);
            g.fill(x + 1, y + 3, x + 10, y + 9, 0xEF201A29);
        } else {
            g.fill(x + 4, y, x + 6, y + 10, 0xFFF8F3FF);
            g.fill(x, y + 4, x + 10, y + 6, 0xFFF8F3FF);
            if (action == ChatContextActions.Action.RULE) {
                g.fill(x + 8, y + 9, x + 12, y + 10, 0xFFF8F3FF);
            }
        }
    }

    /**
     * Places the menu beside the message's visible span when there is one, otherwise fitted around
     * the pointer. Any drag is cancelled.
     */
    private static void showMenu(ChatLayout.Window w, ChatLayout.Tab t, double x, double y, GuiMessage message) {
        var view = views.get(w.id);
        var span = message == null || view == null ? null : ChatMessageArea.span(view.rows, message);
        var r = span == null ? ChatContextActions.fit((int) x, (int) y, sw, sh, message != null)
                : ChatContextActions.besideMessage(span, (int) x, (int) y, sw, sh);
        menu = new Menu(w, t, (int) r.x(), (int) r.y(), message, System.nanoTime());
        drag = null;
        UiSounds.click();
    }

    public static List<GuiMessage> messages(ChatLayout.Window w) {
        return messages(w, w.selected());
    }
    /**
     * Returns the history messages the tab's filters show, classifying own messages
     * with the sender captured at arrival.
     */
    public static List<GuiMessage> messages(ChatLayout.Window w,
                                            ChatLayout.Tab tab) {
        // Windows or tabs no longer in the current layout yield an empty list instead of routing
        // through stale config.
        if (!layout().windows.contains(w) || !w.tabs.contains(tab)) return List.of();
        syncFriends();
        return history.stream()
                .filter(m -> layout().route(tab, m.content().getString(), own(m), info(m)).visible())
                .toList();
    }
    /** Newest first, at most 64 entries. */
    public static List<String> recentText() {
        // Reads the capture queue rather than the rendered history, so it covers messages seen
        // since the last clear up to the 2048 cap.
        var result = new ArrayList<String>();
        var iterator = sourceOrder.descendingIterator();
        while (iterator.hasNext() && result.size() < 64) result.add(iterator.next().content().getString());
        return result;
    }
    /**
     * Returns the newest message matching an autocomplete suggestion, or an empty
     * component when none matches.
     */
    public static Component recentPreview(ChatSuggestions.Suggestion suggestion) {
        // Scans newest to oldest and returns the first message whose text the suggestion accepts.
        var iterator = sourceOrder.descendingIterator();
        while (iterator.hasNext()) {
            var text = iterator.next().content();
            if (suggestion.matches(text.getString())) return text;
        }
        return Component.empty();
    }

    /** Selects the searched tab when needed, then centers the message on the next focused frame. */
    public static void focusMessage(ChatLayout.Window w, ChatLayout.Tab tab, GuiMessage message) {
        if (!layout().windows.contains(w) || !w.tabs.contains(tab)) return;
        // Switching tabs is persisted. The view then rebuilds for the new tab before the pending
        // focus is applied.
        if (!tab.id.equals(w.active)) {
            w.active = tab.id;
            saved();
        }
        // Replaces any earlier request. Render consumes it when chat is next drawn focused.
        pendingFocus = new SearchFocus(w.id, message);
    }

    /**
     * Finds the text style under the pointer using the last frame's hits, topmost first. The
     * pointer x is mapped into font units, and y is probed at 4, mid-height of an 8 px line. It
     * returns null when no row or styled span is under the pointer.
     */
    public static Style styleAt(double x, double y) {
        if (!pointerInside(x, y)) return null;
        for (int i = hits.size() - 1; i >= 0; i--) {
            var h = hits.get(i);
            if (ChatMessageArea.contains(h.bounds, x, y)) {
                // Left of the text, the message tag's hover text applies.
                if (x < h.textX && h.tag != null && h.tag.text() != null) {
                    return Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(h.tag.text()));
                }
                Style[] result = {null};
                GuiTextRenderState state = new GuiTextRenderState(
                        Minecraft.getInstance().font, h.text, new Matrix3x2f(),
                        0, 0, -1, 0, true, true, null);
                ActiveTextCollector.findElementUnderCursor(
                        state, (float) ((x - h.textX) / h.scale), 4, style -> result[0] = style);
                return result[0];
            }
        }
        return null;
    }

    /**
     * Checks windows top first. A window that contains the pointer but not on a resize edge blocks
     * windows beneath it.
     */
    public static boolean resizingAt(double x, double y) {
        if (!custom() || !pointerInside(x, y)) return false;
        for (var window : layout().windows.reversed()) {
            var view = views.get(window.id);
            if (window.show && view != null) {
                if (resizeEdge(view.rect, x, y) != 0) return true;
                if (view.rect.contains(x, y)) return false;
            }
        }
        return false;
    }

    /**
     * Order matters: the queued-message notice first, then an open menu, then message rows, then
     * windows from the top down. The first match consumes the click.
     */
    public static boolean click(Screen parent, double x, double y, int button) {
        if (!replaces() || PixoClient.hideHudForDebug() || !pointerInside(x, y)) return false;
        var q = Minecraft.getInstance().gui.chatListener();
        if (button == 0 && y >= sh - 30 && y < sh - 16 && x < 184 && q.queueSize() > 0) {
            q.acceptNextDelayedMessage();
            return true;
        }
        // Any click closes the menu. Only a left click inside the panel runs an action, but clicks
        // elsewhere are still consumed.
        if (menu != null) {
            var m = menu;
            menu = null;
            if (button != 0 || !ChatMessageArea.contains(new ChatGeometry.Rect(
                    m.x, m.y, 174, ChatContextActions.height(m.message != null)), x, y)) return true;
            // Maps the y offset within the panel to a row, using the same layout as drawMenu.
            var action = ChatContextActions.at(m.message != null, y - m.y);
            if (action == null) return true;
            var mc = Minecraft.getInstance();
            switch (action) {
                case NEW_TAB -> mc.gui.setScreen(new ChatTabWizard(parent, m.window, ""));
                case NEW_WINDOW ->
                        mc.gui.setScreen(new ChatTabWizard(parent, m.window, "", true));
                case EDIT ->
                        mc.gui.setScreen(ChatSettingsScreen.editTab(parent, m.window, m.tab));
                case FROM_MESSAGE -> mc.gui.setScreen(new ChatTabWizard(
                        parent, m.window, m.message.content().getString()));
                case RULE -> mc.gui.setScreen(ChatSettingsScreen.ruleFromMessage(
                        parent, m.window, m.tab, m.message.content().getString()));
                case COPY -> mc.keyboardHandler.setClipboard(m.message.content().getString());
                case SEARCH -> mc.gui.setScreen(new ChatSearchScreen(parent, m.window, m.tab));
            }
            UiSounds.click();
            return true;
        }
        if (PixoClient.bool("chat", "message_menu")) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                var hit = hits.get(i);
                if (!ChatMessageArea.contains(hit.bounds, x, y)) continue;
                var view = views.get(hit.window.id);
                var span = view == null ? null : ChatMessageArea.span(view.rows, hit.source);
                // A right click anywhere on a row opens the message menu, and a left click only on
                // its three-dot trigger does.
                if (button == 1 || (button == 0 && span != null
                        && ChatMessageArea.contains(ChatMessageArea.dots(span), x, y))) {
                    showMenu(hit.window, hit.tab, x, y, hit.source);
                    return true;
                }
            }
        }
        for (int i = layout().windows.size() - 1; i >= 0; i--) {
            var w = layout().windows.get(i);
            var view = views.get(w.id);
            if (!w.show || view == null) continue;
            var r = view.rect;
            int edge = resizeEdge(r, x, y);
            if (!r.contains(x, y) && edge == 0) continue;
            activeWindow = w.id;
            // A right click on a tab opens that tab's menu, and elsewhere the selected tab's menu.
            // Resize edges and the rightmost 12 px column are excluded. The click is consumed
            // either way.
            if (button == 1) {
                for (var t : tabs) if (t.window == w && t.rect.contains(x, y)) {
                    showMenu(w, t.tab, x, y, null);
                    return true;
                }
                if (resizeEdge(r, x, y) == 0 && x < r.x() + r.w() - 12)
                    showMenu(w, w.selected(), x, y, null);
                return true;
            }
            // Middle click closes the tab under the pointer. Elsewhere it is passed on.
            if (button == 2) {
                for (var t : tabs) if (t.window == w && t.rect.contains(x, y)) {
                    closeTab(w, t.tab);
                    return true;
                }
                return false;
            }
            if (button != 0) return false;
            // The header's right 24 px holds the buttons. The outer 12 px opens the window menu
            // and the inner part opens the new-tab wizard.
            if (edge == 0 && y >= r.y() && y < r.y() + 12 && x >= r.x() + r.w() - 24) {
                UiSounds.click();
                if (x >= r.x() + r.w() - 12) showMenu(w, w.selected(), x, y, null);
                else Minecraft.getInstance().gui.setScreen(new ChatTabWizard(parent, w, ""));
                return true;
            }
            // Every left press inside the window starts a drag from the current rectangle. A press
            // on a tab also selects it and remembers it for tearing off.
            drag = new Drag(w, r, x, y);
            for (var t : tabs) if (edge == 0 && t.window == w && t.rect.contains(x, y)) {
                UiSounds.tab();
                w.active = t.tab.id;
                drag.tab = t.tab;
                saved();
                return true;
            }
            // A resize edge wins over the scrollbar. A press in the scrollbar column jumps the
            // scroll to the pointer at once.
            if (edge != 0) drag.edge = edge;
            else if (x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4 && view.lines.size() > view.capacity) {
                drag.bar = true;
                scrollbar(view, y);
            }
            return true;
        }
        return false;
    }

    /**
     * The layout decides whether the tab can close. Sound and save happen only when it did.
     */
    public static void closeTab(ChatLayout.Window w, ChatLayout.Tab t) {
        if (layout().closeTab(w, t)) {
            UiSounds.click();
            saved();
        }
    }

    public static void openFilters(Screen parent, ChatLayout.Window w, ChatLayout.Tab t) {
        Minecraft.getInstance().gui.setScreen(ChatSettingsScreen.filters(parent, w, t));
    }

    /**
     * Leaving the viewport cancels the drag through unfocus and saves if it had moved. Movement
     * under 4 px, such as (3, 2) at about 3.6 px, is ignored so clicks stay clicks.
     */
    public static boolean drag(double x, double y) {
        if (!pointerInside(x, y)) {
            boolean handled = drag != null;
            unfocus();
            return handled;
        }
        if (drag == null) return false;
        var d = drag;
        double dx = x - d.x, dy = y - d.y;
        if (!d.moved && Math.hypot(dx, dy) < 4) return true;
        d.moved = true;
        if (d.bar) {
            scrollbar(views.get(d.window.id), y);
            return true;
        }
        // A tab in a multi-tab window tears off only after moving 14 px vertically or 40 px
        // horizontally. From then on the drag moves the window returned by detach.
        if (d.tab != null && d.window.tabs.size() > 1) {
            if (Math.abs(dy) < 14 && dx < 40 && dx > -40) return true;
            d.window = layout().detach(d.window, d.tab);
        }
        // Both moving and resizing apply the total offset to the rectangle recorded at press time,
        // so rounding does not accumulate across events.
        var r = d.edge != 0 ? ChatGeometry.resize(d.start, d.edge, dx, dy, sw, sh)
                : new ChatGeometry.Rect(d.start.x() + dx, d.start.y() + dy, d.start.w(), d.start.h());
        guides = null;
        // Snapping applies only to moves, against the other shown windows, and holding Alt skips
        // it.
        if (d.edge == 0 && PixoClient.bool("chat", "snap")
                && !Minecraft.getInstance().hasAltDown()) {
            var others = layout().windows.stream()
                    .filter(w -> w != d.window && w.show)
                    .map(w -> ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset))
                    .toList();
            guides = ChatGeometry.snap(r, others, sw, sh, inputLeft, inputInset);
            r = guides.rect();
        }
        ChatGeometry.store(d.window, r, sw, sh, inputLeft, inputInset);
        return true;
    }

    /**
     * A moved torn-off tab dropped on another window's 12 px header is docked there, and any moved
     * drag is saved. A press that never moved and was not on a tab, edge or scrollbar acts as a
     * click on the text style under the pointer.
     */
    public static boolean release(double x, double y, Consumer<Style> action) {
        if (!pointerInside(x, y)) {
            boolean handled = drag != null;
            unfocus();
            return handled;
        }
        if (drag == null) return false;
        var d = drag;
        drag = null;
        guides = null;
        if (d.moved) {
            if (d.tab != null) {
                // Iterates over a copy because docking can change the window list.
                for (var w : List.copyOf(layout().windows)) {
                    if (w != d.window && w.show) {
                        var r = ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset);
                        if (new ChatGeometry.Rect(r.x(), r.y(), r.w(), 12).contains(x, y)) {
                            layout().dock(d.window, w, d.tab);
                            UiSounds.drop();
                            break;
                        }
                    }
                }
            }
            saved();
        } else if (d.tab == null && d.edge == 0 && !d.bar) {
            var s = styleAt(x, y);
            if (s != null) action.accept(s);
        }
        return true;
    }

    /**
     * Maps a pointer y in the track to a scroll target, with the thumb centred on the pointer and
     * the top of the track meaning the oldest rows. With 40 rows, capacity 10, a 78 px track and a
     * 19 px thumb, y = top + 9.5 gives target 30. The position is applied without animation.
     */
    private static void scrollbar(View view, double y) {
        double top = view.rect.y() + 12 + 5;
        double height = view.rect.h() - 12 - 10;
        double thumb = Math.max(12, height * view.capacity / view.lines.size());
        view.target = (1.0 - ChatLayout.clamp((y - top - thumb / 2.0)
                / Math.max(1.0, height - thumb), 0.0, 1.0))
                * Math.max(0, view.lines.size() - view.capacity);
        view.scroll = view.target;
    }

    public static boolean scroll(double x, double y, double amount) {
        dismissMenu();
        if (!replaces() || amount == 0 || !pointerInside(x, y)) return false;
        for (var w : layout().windows.reversed()) {
            var view = views.get(w.id);
            if (view == null || !w.show || !view.rect.contains(x, y)) continue;
            activeWindow = w.id;
            // The title strip cycles tabs; over message content the wheel scrolls.
            if (y < view.rect.y() + 12 && w.tabs.size() > 1) {
                // Wheel up selects the previous tab and wheel down the next, wrapping at both
                // ends.
                int index = Math.floorMod(w.tabs.indexOf(w.selected()) + (amount > 0 ? -1 : 1), w.tabs.size());
                w.active = w.tabs.get(index).id;
                saved();
            } else {
                // Scrolls 3 rows per wheel step, or 1 with Shift held, clamped to the available
                // range.
                view.target = ChatLayout.clamp(view.target + amount * (Minecraft.getInstance().hasShiftDown() ? 1 : 3),
                        0, Math.max(0, view.lines.size() - view.capacity));
            }
            return true;
        }
        return false;
    }

    /**
     * Moves one page less one row, so a capacity of 8 moves 7 rows and keeps one row of overlap.
     */
    public static void page(int direction) {
        dismissMenu();
        var view = views.get(activeWindow);
        if (view == null) view = views.values().stream().findFirst().orElse(null);
        if (view != null) view.target = ChatLayout.clamp(view.target + direction * (view.capacity - 1), 0,
                Math.max(0, view.lines.size() - view.capacity));
    }

    /**
     * Returns whether the pointer is inside the viewport while the game window is
     * active and hovered.
     */
    private static boolean pointerInside(double x, double y) {
        // Requires the pointer inside the GUI viewport, the game window focused, and GLFW
        // reporting the window as hovered, so input from outside the window is ignored.
        var mc = Minecraft.getInstance();
        return ChatGeometry.insideViewport(x, y, sw, sh)
                && mc.isWindowActive()
                && GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_HOVERED)
                == GLFW.GLFW_TRUE;
    }

    /**
     * Drops all interaction state. A drag that had already moved is saved so the geometry it
     * stored persists.
     */
    public static void unfocus() {
        boolean moved = drag != null && drag.moved;
        drag = null;
        menu = null;
        guides = null;
        if (moved) saved();
    }

    private ChatSystem() {}
}
