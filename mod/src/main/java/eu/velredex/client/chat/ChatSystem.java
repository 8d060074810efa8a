/*
 * Runs a multi-window, tabbed chat overlay that replaces the vanilla chat box when the "chat"
 * feature is on. Arriving messages go through incoming(), which stamps their arrival time,
 * remembers their sender info and plays filter sounds. render() then rebuilds each window's
 * cached, per-tab line list lazily, whenever the global revision, wrap width or selected tab
 * changes, and eases scrolling and arrival slide-ins frame by frame. While drawing, render()
 * records line and tab hit rectangles and the screen size, and the mouse handlers (click, drag,
 * release, scroll, styleAt) read those afterwards. Changes that affect routing or layout call
 * invalidate() or saved(), so views rebuild on the next frame.
 */
package eu.velredex.client.chat;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.ChatHeads;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.lwjgl.glfw.GLFW;

/**
 * Central wiring for the advanced chat feature block. Owns per-window view state
 * ({@link View}): a lazily rebuilt, cache-backed line list filtered per tab, with
 * animated scroll eased in the render loop.
 */
public final class ChatSystem {

    /**
     * Arrival time per message in System.nanoTime units, used for the slide and fade-in. Weak keys
     * let entries disappear once nothing else references the message.
     */
    private static final java.util.Map<net.minecraft.client.multiplayer.chat.GuiMessage, Long> arrivals =
        new java.util.WeakHashMap<>();

    /**
     * -1 is every bit set, so as an ARGB colour it is opaque white. It is used for scrollbar
     * thumbs, header glyphs, resize outlines and menu labels.
     */
    private static int accent() {
        return -1;
    }

    public static boolean custom() {
        return PixoClient.on("chat");
    }

    public static boolean replaces() {
        return custom();
    }

    /**
     * Smooth animation needs three things: the chat feature on, its own "smooth" option, and the
     * profile-wide animations switch.
     */
    public static boolean smooth() {
        return custom() && PixoClient.bool("chat", "smooth")
            && PixoClient.config().profile().animations;
    }

    public static ChatLayout layout() {
        return PixoClient.config().profile().chat;
    }

    /**
     * Render state per window, keyed by window id. Entries are created on demand in render() and
     * dropped when their window leaves the layout, or when layout, font or smoothing changes.
     */
    private static final java.util.Map<String, View> views = new java.util.HashMap<>();

    /**
     * Compared by identity in render(). A different layout object discards every view.
     */
    private static ChatLayout previousLayout;
    /**
     * Global content revision. Any bump makes every view rebuild its line list on its next render.
     */
    private static int revision;
    /**
     * Revision at which views of deleted windows were last pruned, so pruning runs at most once
     * per revision.
     */
    private static int prunedRevision = -1;
    private static long fontGeneration = -1L;
    /**
     * Window last clicked or scrolled. page() acts on it.
     */
    private static String activeWindow;
    /**
     * GUI size captured in render(). The input handlers reuse it, so geometry there matches the
     * last drawn frame.
     */
    private static int sw, sh;

    /** Account revision the friend set was built from; -1 forces the first sync. */
    private static long friendsRevision = -1L;

    /** Accepted friends' UUIDs, rebuilt when the account revision changes. */
    private static java.util.Set<java.util.UUID> friends = java.util.Set.of();

    /**
     * Sender info captured at arrival, matched by object identity. Together with sourceOrder it
     * forms a FIFO capped at SOURCE_LIMIT entries.
     */
    private static final java.util.Map<net.minecraft.client.multiplayer.chat.GuiMessage, ChatLayout.MessageInfo>
        sources = new java.util.IdentityHashMap<>();
    /**
     * Insertion order of the source entries. The oldest is evicted first, and recentText() and
     * recentPreview() walk it newest-first.
     */
    private static final java.util.ArrayDeque<net.minecraft.client.multiplayer.chat.GuiMessage>
        sourceOrder = new java.util.ArrayDeque<>();
    private static final int SOURCE_LIMIT = 2048;

    /** The live vanilla retained history, source of truth for backlog rebuilds. */
    private static java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> history = java.util.List.of();

    /**
     * Cheap when nothing changed: only a new account revision rebuilds the set of accepted
     * friends' UUIDs and bumps the revision.
     */
    private static void syncFriends() {
        final long next = eu.velredex.client.network.AccountService.revision();
        if (next == friendsRevision) return;

        friendsRevision = next;
        friends = eu.velredex.client.network.AccountService.state().friends().stream()
            .filter(f -> f.accepted())
            .map(f -> f.uuid()).collect(
                java.util.stream.Collectors.toUnmodifiableSet());

        // Friend changes affect routing, so retained views must re-evaluate too.
        invalidate();
    }

    /** Sender info resolved for routing: sender, friend flag, server origin and own user name. */
    private static ChatLayout.MessageInfo info(final net.minecraft.client.multiplayer.chat.GuiMessage message) {
        // Messages with no recorded origin (evicted, or never passed through incoming) fall back
        // to UNKNOWN, whose sender may be null.
        var origin = sources.getOrDefault(message, ChatLayout.MessageInfo.UNKNOWN);
        var sender = origin.sender();
        // The friend flag is computed here from the current friend set, not taken from the stored
        // entry, so later friend changes apply to old messages too.
        return new ChatLayout.MessageInfo(sender,
            sender != null && friends.contains(sender),
            origin.server(), net.minecraft.client.Minecraft.getInstance().getUser().getName());
    }

    /**
     * Left edge and bottom inset of the chat input, passed to every ChatGeometry.bounds call. The
     * defaults apply until inputBounds is called.
     */
    private static double inputLeft = 2;
    private static int inputInset = 14;

    public static void inputBounds(double left, int bottomInset) {
        ChatSystem.inputLeft = left;
        ChatSystem.inputInset = bottomInset;
    }

    /**
     * Diagonal resize cursors requested by drawResize for corner edges: NW for top-left and
     * bottom-right, NE for the other diagonal.
     */
    private static final CursorType
        DIAGONAL_NW = CursorType.createStandardCursor(
            221191, "pixo_resize_nwse",
            CursorTypes.RESIZE_ALL),
        DIAGONAL_NE = CursorType.createStandardCursor(
            221192, "pixo_resize_nesw",
            CursorTypes.RESIZE_ALL);

    // Animation ---------------------------------------------------------------

    /**
     * @param since arrival time, {@link System#nanoTime} (monotonic and
     *     comparable with {@code now})
     * @return a double in [0, 1]
     */
    public static double progress(final long since, final long now) {
        // With smoothing off, every message counts as fully arrived.
        if (!smooth()) return 1.0;

        // Configured duration in milliseconds, converted to nanoseconds below. Example: duration
        // 200 and 100 ms elapsed gives 100e6 / 200e6 = 0.5. A zero or negative duration skips the
        // animation.
        final double ms = PixoClient.number("chat", "duration");
        return ms <= 0 ? 1.0
            : ChatLayout.clamp((now - since) / (ms * 1_000_000.0), 0.0, 1.0);
    }

    public static double ease(final double t) {
        // Cubic ease-out: fast at first, slowing at the end. Example: t = 0.5 gives 1 - 0.125 =
        // 0.875.
        return 1 - Math.pow(1 - t, 3);
    }

    // Invalidation ------------------------------------------------------------

    public static void invalidate() {
        // Only bumps the counter. Views compare their stored revision against it on the next
        // render and rebuild lazily.
        revision++;
    }

    public static void rewrap() {
        // Dropping the views also drops their wrap caches, so every message is split again at the
        // next render.
        views.clear();
        invalidate();
    }

    /** Content changed and persisted; force every lazy consumer to rebuild. */
    public static void saved() {
        invalidate();
        // Called after layout edits such as tab switches, closes and drags, so the layout is
        // persisted as well as re-rendered.
        PixoClient.saveAsync(null);
    }

    /** Closes the context menu; true if one was open. */
    public static boolean dismissMenu() {
        final boolean open = menu != null;
        menu = null;
        return open;
    }

    /**
     * Full reset of message, routing and interaction state. Any drag, menu or pending search focus
     * is abandoned without saving.
     */
    public static void clear() {
        arrivals.clear();
        TwitchImages.clear();
        sources.clear();
        sourceOrder.clear();
        history = java.util.List.of();
        views.clear();

        hits.clear();
        tabs.clear();
        drag = null;
        menu = null;
        pendingFocus = null;
        invalidate();
    }

    // Routing -------------------------------------------------------------

    /** A message arriving; fires sound alerts for matching filters. */
    public static void incoming(final net.minecraft.client.multiplayer.chat.GuiMessage message) {
        // Syncs friends before the routing info below is built, so sound filters see the current
        // friend set.
        syncFriends();

        arrivals.put(message, System.nanoTime());
        // Captures ChatHeads.sender and ChatHeads.serverSystem as they stand at call time, so
        // these must describe this message when incoming() runs.
        sources.put(message, new ChatLayout.MessageInfo(
            ChatHeads.sender, false,
            ChatHeads.serverSystem));
        sourceOrder.addLast(message);
        // Keeps sources bounded. When entry 2049 arrives, the oldest message is evicted and info()
        // falls back to UNKNOWN for it.
        while (sourceOrder.size() > SOURCE_LIMIT) {
            sources.remove(sourceOrder.removeFirst());
        }

        // Bumped even when the custom chat is off, so views are stale the moment it is turned back
        // on.
        invalidate();
        if (!custom()) return;

        final boolean own = own(message);
        final String text = message.content().getString();
        // Deduplicates by sound name across every window, tab and filter. Two filters using "Bell"
        // that both match ring only once per message.
        final java.util.Set<String> played = new java.util.HashSet<>();

        for (final ChatLayout.Window window : layout().windows) for (final ChatLayout.Tab tab : window.tabs)
                for (final ChatLayout.Filter filter : tab.filters)
                    if (filter.playSound && filter.matches(text, own, ChatSystem.info(message))
                        && played.add(filter.sound)) ChatSystem.play(filter.sound);
    }

    /**
     * Unknown names, including an empty one, fall back to the note-block pling. The sound plays as
     * a UI sound with pitch 1 and volume 0.5.
     */
    public static void play(final String sound) {
        final net.minecraft.sounds.SoundEvent event = switch (sound) {
            case "Bell" -> net.minecraft.sounds.SoundEvents.BELL_BLOCK;

            case "Experience" -> net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP;

            case "Click" -> net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value();

            default -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value();
        };

        net.minecraft.client.Minecraft.getInstance().getSoundManager()
            .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                .forUI(event, 1.0F, 0.5F));
    }

    /**
     * True only when the sender resolved from the text equals the local player's UUID. It is false
     * when no player exists, for example on the title screen.
     */
    private static boolean own(final net.minecraft.client.multiplayer.chat.GuiMessage message) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        final java.util.UUID sender = ChatHeads.resolve(message.content());

        return sender != null && mc.player != null && sender.equals(mc.player.getUUID());
    }

    // Per-window view state ------------------------------------------------

    private record Line(
        net.minecraft.client.multiplayer.chat.GuiMessage source,
        net.minecraft.util.FormattedCharSequence text,
        ChatLayout.Filter filter,
        int part,
        long arrival
    ) {
    }

    /**
     * Mutable per-window state kept across frames. Line index 0 sits at the window's bottom edge,
     * and larger indices are drawn higher up.
     */
    private static final class View {

        /**
         * Wrapped parts per message at the current wrap width. retain() in render() is given the
         * live messages and width before lookups.
         */
        final eu.velredex.client.chat.ChatLineCache<net.minecraft.client.multiplayer.chat.GuiMessage, java.util.List<net.minecraft.util.FormattedCharSequence>> wrapped
            = new eu.velredex.client.chat.ChatLineCache<>();
        java.util.List<Line> lines = java.util.List.of();
        /**
         * -1 never equals the global revision, so a new view always builds its lines on first
         * render.
         */
        int revision = -1;
        int width;
        String tab;

        /**
         * Eased scroll position in lines, moving toward target each frame.
         */
        double scroll;

        /** Lines scrolled above the bottom; 0 follows new messages. */
        double target;

        /** Rising, fading ranges for arrivals (see {@link ChatArrivalMotion}). */
        final ChatArrivalMotion motion = new ChatArrivalMotion();

        /**
         * nanoTime of the previous frame. 0 marks the first frame, which uses a one-second step so
         * scrolling snaps at once.
         */
        long frame;
        /**
         * Bounds from the last render. Input handlers rely on it and skip views without one.
         */
        ChatGeometry.Rect rect;
        /**
         * Row rectangles of visible messages from the last focused render. They feed highlight
         * lookup, message spans and menu placement.
         */
        java.util.List<eu.velredex.client.chat.ChatMessageArea.Row<net.minecraft.client.multiplayer.chat.GuiMessage>> rows
            = java.util.List.of();
        net.minecraft.client.multiplayer.chat.GuiMessage highlighted;
        double lineHeight = 9;
        double scale = 1;
        double slide;
        /**
         * Number of whole lines that fit between the header and the bottom padding, at least 1.
         */
        int capacity;

    }

    /** A rendered line's text rectangle for pixel-true hit-testing. */
    private record Hit(
        ChatGeometry.Rect bounds,
        net.minecraft.util.FormattedCharSequence text,
        double textX,

        double scale,
        net.minecraft.client.multiplayer.chat.GuiMessageTag tag,
        net.minecraft.client.multiplayer.chat.GuiMessage source,
        ChatLayout.Window window,
        ChatLayout.Tab tab
    ) {
    }

    /**
     * Rebuilt every render and only filled while focused, so it is empty when chat is closed.
     */
    private static final java.util.List<Hit> hits = new java.util.ArrayList<>();

    /**
     * A drawn tab's rectangle, clipped to the strip that ends before the header controls.
     */
    private record TabHit(
        ChatLayout.Window window, ChatLayout.Tab tab, ChatGeometry.Rect rect
    ) {
    }

    private static final java.util.List<TabHit> tabs = new java.util.ArrayList<>();

    /**
     * In-progress mouse press on a window. edge is a resize bitmask (1 left, 2 right, 4 top, 8
     * bottom) or 0 for a move. bar marks a scrollbar drag, and moved is set once the 4-pixel dead
     * zone is exceeded.
     */
    private static final class Drag {

        ChatLayout.Window window;
        ChatLayout.Tab tab;

        final ChatGeometry.Rect start;
        int edge;

        final double x, y;
        boolean moved, bar;

        Drag(ChatLayout.Window window,
             ChatGeometry.Rect start, double x, double y) {

            this.window = window;
            this.start = start;
            this.x = x;
            this.y = y;
        }

    }

    /**
     * The current press, from click() until release() or unfocus().
     */
    private static Drag drag;

    /**
     * Open context menu, or null. Any click closes it.
     */
    private static Menu menu;

    /** Message to focus once its tab has been rebuilt (search locate). */
    private record SearchFocus(String window,

                               net.minecraft.client.multiplayer.chat.GuiMessage message) {
    }

    /**
     * Consumed by the next focused render of the matching window. It is cleared even when the
     * message is no longer in that tab.
     */
    private static ChatSystem.SearchFocus pendingFocus;

    /**
     * Snap result from the last drag step. Its guide lines are drawn only while a moved drag is
     * active.
     */
    private static ChatGeometry.Snap guides;

    /**
     * Position and open time of a context menu. message is null for window or tab menus, which
     * changes the action list and height.
     */
    private record Menu(
        ChatLayout.Window window, ChatLayout.Tab tab,

        int x, int y,

        net.minecraft.client.multiplayer.chat.GuiMessage message,
        long opened) {

        Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y) {
            // Opens a window-level menu with no message, timestamped now for the fade-in.
            this(window, tab, x, y, null, System.nanoTime());
        }

    }

    // Render --------------------------------------------------------------

    public static void render(
        net.minecraft.client.gui.GuiGraphicsExtractor g,
        net.minecraft.client.gui.Font font,
        java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> messages,
        int ticks, int mx, int my, final boolean focused
    ) {
        // Stored even when the custom chat is hidden, so messages() always filters the latest
        // vanilla history.
        history = messages;

        syncFriends();
        final Minecraft mc = Minecraft.getInstance();
        sw = g.guiWidth();
        sh = g.guiHeight();
        // Hit lists are cleared before the early return, so nothing stays clickable while the chat
        // is hidden.
        hits.clear();
        tabs.clear();
        // Highlights are recomputed below, so a window that goes hidden or stops being drawn has
        // no stale highlight.
        for (final View view : views.values()) view.highlighted = null;

        if (!custom() || mc.options.chatVisibility().get()
            == net.minecraft.world.entity.player.ChatVisiblity.HIDDEN
            || PixoClient.hideHudForDebug()) {

            // Hiding the chat cancels any drag or menu and persists a drag that already moved.
            unfocus();
            return;
        }

        final ChatLayout config = layout();
        // Runs before any bounds are read, so the layout is in its current form for this screen
        // size.
        ChatGeometry.upgrade(config, sw, sh);
        // Expanded draws backgrounds, headers and full opacity. Unexpanded shows only recent lines
        // fading by age.
        final boolean expanded = focused || PeekChat.visible();
        final boolean animate = smooth();
        final boolean pointer = focused && pointerInside(mx, my);
        // Arrival duration in nanoseconds, or 0 when smoothing is off, which disables slide and
        // fade-in below.
        final double duration = animate ? Math.max(0, PixoClient.number("chat",
            "duration")) * 1e6 : 0;
        final boolean fadeArrival = animate && PixoClient.bool("chat", "fade");

        // Any of these changes would leave wrapped text or animation state invalid, so all views
        // are discarded and rebuilt.
        if (config != previousLayout || TextCache.generation() != fontGeneration
            || smoothWasOn != animate) {
            views.clear();
            previousLayout = config;
            fontGeneration = TextCache.generation();
            smoothWasOn = animate;
        }

        // Removes views of windows no longer in the layout. It runs once per revision bump rather
        // than every frame.
        if (prunedRevision != revision) {
            final java.util.Set<String> ids = new java.util.HashSet<>();
            for (final ChatLayout.Window w : config.windows) ids.add(w.id);
            views.keySet().removeIf(id -> !ids.contains(id));
            prunedRevision = revision;
        }

        // Moving the pointer outside the viewport, or losing focus, drops drags and menus.
        if (!pointer) {
            unfocus();
        }

        final long now = System.nanoTime();

        ChatLayout.Window hoveredWindow = null;
        // Walks windows in reverse so the last-drawn, topmost window wins where windows overlap.
        // Hover is suppressed during drags and while a menu is open.
        if (pointer && drag == null && menu == null) for (final ChatLayout.Window w : config.windows.reversed())
            if (w.show && ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset)
                .contains(mx, my)) {
                hoveredWindow = w;
                break;
            }

        for (final ChatLayout.Window w : config.windows) {
            if (!w.show) continue;

            final View v = views.computeIfAbsent(w.id, k -> new View());
            final ChatLayout.Tab tab = w.selected();

            // Closing chat resets each window to follow the newest messages.
            if (!focused) {
                v.target = 0;
                v.scroll = 0;
            }

            final double scale = mc.options.chatScale().get();
            final ChatGeometry.Rect r = ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset);
            v.rect = r;
            v.scale = scale;
            // Vanilla line spacing gives 9 * (spacing + 1), truncated and at least 9. Example:
            // spacing 0.5 gives (int) 13.5 = 13, times chat scale.
            v.lineHeight = Math.max(9, (int) (9.0 * (mc.options.chatLineSpacing()
                .get() + 1.0))) * scale;

            final int header = 12, padding = 5;
            final double bottom = r.y() + r.h() - padding;
            final double top = r.y() + header + padding;
            // Example: height 100, so top = y + 17 and bottom = y + 95. That is 78 pixels, giving
            // 8 lines at a line height of 9.
            v.capacity = Math.max(1, (int) ((bottom - top) / v.lineHeight));

            // Wrap width in unscaled font pixels, never below 24. Example: width 320 at scale 1
            // gives 320 - 10 - 24 = 286.
            final int wrap = Math.max(24, (int) ((r.w() - padding * 2 - 24)
                / scale));

            // Rebuild only when content changed (revision), the width changed, or another tab is
            // selected.
            if (v.revision != revision || v.width != wrap
                || !tab.id.equals(v.tab)) {
                final boolean sameTab = tab.id.equals(v.tab);
                // Line currently at the bottom of the view, clamped to the last line. It is -1
                // when the list is empty.
                final int anchorIndex = Math.min((int) Math.floor(v.scroll),
                    v.lines.size() - 1);
                // Anchoring only applies when the user is scrolled up within the same tab at the
                // same width. Otherwise line indices could not be compared.
                final Line anchor = sameTab && v.target > 0 && v.width == wrap && anchorIndex >= 0
                    ? v.lines.get(anchorIndex) : null;

                // Lets the cache keep only entries still in the history at this width before
                // lookups.
                v.wrapped.retain(messages, wrap);

                final java.util.ArrayList<Line> result = new java.util.ArrayList<>();
                // Arrival ranges are rebuilt from scratch along with the lines.
                v.motion.clear();

                for (final net.minecraft.client.multiplayer.chat.GuiMessage m : messages) {
                    // The filter decision for this tab. Hidden messages contribute no lines, and
                    // highlight() supplies the filter used for background colouring.
                    final ChatLayout.Match route = config.route(tab, m.content().getString(),
                        own(m), info(m));

                    if (!route.visible()) continue;

                    final java.util.List<net.minecraft.util.FormattedCharSequence> parts
                        = v.wrapped.get(m, () -> m.splitLines(font, wrap));

                    final Long arrived = arrivals.get(m);
                    final long arrival = arrived == null ? Long.MIN_VALUE : arrived;

                    if (arrived != null) {
                        v.motion.add(arrival, parts.size(), now, duration);
                    }

                    // Parts are added last-first. Because index 0 is drawn lowest, each message
                    // reads top-down on screen.
                    for (int i = parts.size() - 1; i >= 0; i--) result.add(
                        new Line(m, parts.get(i), route.highlight(), i, arrival));
                }

                // A tab switch always starts at the bottom, following new messages.
                if (!sameTab) {
                    v.scroll = 0;
                    v.target = 0;
                } else if (anchor != null) {
                    // Keep the reading position across rebuilds within the same tab.
                    for (int i = 0; i < result.size(); i++) {
                        final Line candidate = result.get(i);
                        if (candidate.source == anchor.source && candidate.part == anchor.part) {
                            // Shifts both values by how far the anchor moved. Example: the anchor
                            // was at 10 and three new lines landed below it, so it is now at 13,
                            // both values grow by 3, and the text stays still.
                            v.target += i - anchorIndex;
                            v.scroll += i - anchorIndex;
                            break;
                        }
                    }
                }

                v.lines = result;
                v.revision = revision;
                v.width = wrap;
                v.tab = tab.id;
            }

            if (focused && pendingFocus != null && pendingFocus.window.equals(w.id)) {
                for (int i = 0; i < v.lines.size(); i++) if (v.lines.get(i).source == pendingFocus.message) {
                    // Centres the found message: its index minus half the capacity, not below 0.
                    v.scroll = v.target = Math.max(0, i - v.capacity / 2);
                    break;
                }

                pendingFocus = null;
            }

            // Clamped every frame, since the list or capacity may have shrunk since the last
            // scroll.
            v.target = ChatLayout.clamp(v.target, 0, Math
                .max(0, v.lines.size() - v.capacity));

            // Time step in seconds, capped at 0.1 so a stall does not make the scroll jump.
            final double dt = v.frame == 0 ? 1
                : Math.min(.1, (now - v.frame) / 1e9);
            v.frame = now;

            // Exponential approach. At 60 fps, dt is 1/60 and the step covers 1 - e^-0.4, about
            // 33% of the remaining distance.
            v.scroll = animate ? v.scroll + (v.target - v.scroll)
                * (1 - Math.exp(-dt * 24)) : v.target;
            // Snaps the last hundredth of a line so the value settles exactly and rows sit on
            // whole lines.
            if (Math.abs(v.scroll - v.target) < .01) {
                v.scroll = v.target;
            }

            // New arrivals slide in from below, but only while following the bottom.
            final double slide = v.motion.remainingLines(now, duration) * v.lineHeight;
            // The offset is capped at the viewport height, so a burst of arrivals cannot push
            // lines far below the view.
            v.slide = v.target == 0 ? Math.min(slide, bottom - top) : 0;

            if (expanded) {
                // w.background is used as an alpha byte over black. The same value scales the
                // per-line fills below.
                rounded(g, ChatGeometry.body(r), w.rounded, w.background << 24);
                drawHeader(g, font, w, r, focused, mx, my);
            }

            g.enableScissor((int) r.x(), (int) top, (int) (r.x() + r.w()),
                (int) bottom);

            // Starts one line early, and the loops below run up to 3 extra lines plus the slide,
            // so partially visible rows at both edges are drawn.
            final int start = Math.max(0, (int) Math.floor(v.scroll) - 1);

            final java.util.ArrayList<eu.velredex.client.chat.ChatMessageArea.Row<net.minecraft.client.multiplayer.chat.GuiMessage>> rowAreas
                = new java.util.ArrayList<>();

            final ChatGeometry.Rect content = eu.velredex.client.chat.ChatMessageArea.content(r,
                top, bottom);

            // This first pass only collects row rectangles, which need the whole frame's rows to
            // resolve the hovered message before any line is drawn.
            if (focused) for (
                int i = start; i < Math.min(v.lines.size(), start
                    + v.capacity + 3 + (int) (v.slide / v.lineHeight));
                i++
            ) {

                final double y = bottom - (i - v.scroll + 1) * v.lineHeight
                    + v.slide;
                if (y >= bottom || y + v.lineHeight <= top) continue;

                rowAreas.add(new eu.velredex.client.chat.ChatMessageArea.Row<>(
                    v.lines.get(i).source, new ChatGeometry.Rect(content.x(),
                    Math.max(top, y), content.w(), Math.min(bottom, y
                    + v.lineHeight) - Math.max(top, y))));
            }

            v.rows = rowAreas;
            // Priority: no highlight when message menus are disabled, then the open menu's message
            // (in its window only), then the row under the pointer in the hovered window.
            v.highlighted = !PixoClient.bool("chat", "message_menu")
                ? null
                : menu != null ? menu.window == w ? menu.message : null
                : hoveredWindow == w ? eu.velredex.client.chat.ChatMessageArea.at(
                    rowAreas, mx, my) : null;

            for (
                int i = start; i < Math.min(v.lines.size(), start
                    + v.capacity + 3 + (int) (v.slide / v.lineHeight));
                i++
            ) {

                Line line = v.lines.get(i);
                final double y = bottom - (i - v.scroll + 1) * v.lineHeight
                    + v.slide;
                if (y >= bottom || y + v.lineHeight <= top) continue;

                // Collapsed chat keeps a line fully visible until it is 180 ticks old, then fades
                // it linearly to 0 at 200. Example: age 190 gives (1 - 0.95) * 10 = 0.5.
                final double fade = expanded ? 1 : ChatLayout.clamp((1
                    - (ticks - line.source.addedTime()) / 200.0) * 10, 0,
                    1);

                // Newest lines rise in from below the baseline and fade in.

                final double appear = duration <= 0 || line.arrival == Long.MIN_VALUE
                    ? 1 : ChatLayout.clamp((now - line.arrival) / duration,
                    0, 1);

                // Squaring the age fade softens its tail. The arrival fade-in multiplies in only
                // when the "fade" option is on.
                final double alpha
                    = fade * fade * (fadeArrival ? ease(appear) : 1);
                if (alpha < .015) continue;

                // Vanilla chat opacity maps to 10%–100% of the computed alpha.
                final int a = (int) (alpha * 255 * (.1
                    + mc.options.chatOpacity().get() * .9));

                // The filter's colour string minus its first character is parsed as hex RGB and
                // combined with the line's alpha below.
                final int color = line.filter != null && line.filter.colorBackground
                    ? Integer.parseInt(line.filter.color.substring(1), 16) : 0;

                // Collapsed chat needs a per-line backdrop, since the window body is not drawn.
                // Coloured filters get theirs in both modes.
                if (!expanded || line.filter != null && line.filter.colorBackground)
                    g.fill((int) r.x(), (int) y,
                        (int) (r.x() + r.w()),
                        (int) (y + v.lineHeight), (int) (alpha * w.background)
                            << 24 | color);

                if (line.source == v.highlighted) {
                    g.fill((int) content.x(), (int) y,
                        (int) (content.x() + content.w()),
                        (int) Math.ceil(y + v.lineHeight), 0x456d5386);
                }

                // Vertically centres the scaled 8-pixel glyph height within the line.
                final double tx = r.x() + padding, ty = y + (v.lineHeight - 8
                    * scale) / 2;

                // Text, head, tag marker and icon are drawn in scaled local space from (0, 0) and
                // share this one transform.
                g.pose().pushMatrix();
                g.pose().translate((float) tx, (float) ty);
                g.pose().scale((float) scale, (float) scale);

                g.text(font, eu.velredex.client.render.NameEffects.sequence(line.text, "chat"), 0, 0, a << 24 | 0xffffff, true);

                TwitchImages.draw(g, font, line.text, a);

                // The head is drawn only if the text names a player the connection knows.
                final UUID head = ChatHeads.enabled() ? ChatHeads.head(line.text) : null;
                if (head != null && mc.getConnection() != null) {
                    final PlayerInfo info = mc.getConnection().getPlayerInfo(head);
                    if (info != null) {
                        PlayerFaceExtractor.extractRenderState(g,
                            info.getSkin(), 0, 0, 8, a << 24 | 0xffffff);
                    }
                }

                final net.minecraft.client.multiplayer.chat.GuiMessageTag tag = line.source.tag();
                if (tag != null) {
                    // Tag marker just left of the text, spanning the line height in scaled units.
                    g.fill(-2, 0, -1, (int) (v.lineHeight / scale),
                        a << 24 | tag.indicatorColor());
                    // The tag icon follows only a message's first wrapped part, just past its
                    // text.
                    if (line.part == 0 && tag.icon() != null) {
                        tag.icon().extractRenderState(g,
                            font.width(line.text) + 4, 0);
                    }
                }

                g.pose().popMatrix();

                // Hits are recorded only for drawn lines and clipped to the viewport, so styleAt
                // and click never hit lines that are scrolled off or faded out.
                if (focused) {
                    hits.add(new Hit(new ChatGeometry.Rect(content.x(),
                        Math.max(top, y), content.w(), Math
                        .min(bottom, y + v.lineHeight) - Math.max(top, y)),
                        line.text, tx, scale, tag, line.source, w, tab));
                }
            }

            g.disableScissor();

            if (focused && v.lines.size() > v.capacity) {
                final double track = bottom - top;
                // The thumb is proportional to the visible fraction, at least 12 pixels. Example:
                // track 78, capacity 8, 40 lines gives 15.6.
                final double thumb = Math.max(12.0, track * v.capacity / v.lines
                    .size());
                final double max = v.lines.size() - v.capacity;
                // At scroll 0 the thumb sits at the bottom of the track, and at maximum scroll at
                // the top.
                final double sy = top + (track - thumb) * (1 - v.scroll / max);

                g.fill((int) (r.x() + r.w() - 8), (int) top,
                    (int) (r.x() + r.w() - 5), (int) bottom, 0x66352b40);
                g.fill((int) (r.x() + r.w() - 8), (int) sy,
                    (int) (r.x() + r.w() - 5), (int) (sy + thumb),
                    accent());
            }

            // Resize outline and cursor follow the pointer on every window.
            if (pointer) {
                drawResize(g, r, mx, my);
            }
        }

        if (focused) {
            if (guides != null && drag != null && drag.moved) {
                if (guides.vertical() != null) {
                    g.fill(guides.vertical(), 0, guides.vertical() + 1, sh,
                        0x99ffffff);
                }

                if (guides.horizontal() != null) {
                    g.fill(0, guides.horizontal(), sw, guides.horizontal() + 1,
                        0x99ffffff);
                }
            }

            // Vanilla's delayed-message queue. This box's position matches the hit area in
            // click().
            final long queued = mc.getChatListener().queueSize();
            if (queued > 0) {
                PixelStyle.box(g, 4, sh - 30, 180, 14, 0xdd000000, 0xff777777);
                PixelStyle.text(g, "Queued messages: " + queued + "  >", 8,
                    sh - 27, 0xffffffff);
            }

            // Draws the three-dot menu handle at each highlighted message's span.
            if (PixoClient.bool("chat", "message_menu")) for (final View view : views.values())
                if (view.highlighted != null) {
                    final ChatGeometry.Rect span = eu.velredex.client.chat.ChatMessageArea.span(
                        view.rows, view.highlighted);
                    if (span == null) continue;

                    final ChatGeometry.Rect dots = eu.velredex.client.chat.ChatMessageArea.dots(span);
                    final int x = (int) dots.x(), y = (int) dots.y();
                    final int cy = (int) Math.round(dots.y() + dots.h() / 2.0) - 1;
                    for (int i = 0; i < 3; i++) {
                        g.fill(x + 3 + i * 3, cy, x + 5 + i * 3, cy + 2, PixelStyle.WHITE);
                    }
                }

            // An open menu suppresses hover tooltips.
            if (menu != null) {
                drawMenu(g, font, mx, my);
            } else if (pointer && drag == null) {
                final net.minecraft.network.chat.Style style = styleAt(mx, my);
                if (style != null) g.componentHoverEffect(font, style, mx, my);
            }
        }
    }

    /**
     * Smoothing state from the previous render. A change discards views, since scroll and arrival
     * state depend on it.
     */
    private static boolean smoothWasOn;

    private static void rounded(
        net.minecraft.client.gui.GuiGraphicsExtractor g, ChatGeometry.Rect r, int radius, int color
    ) {
        final int x = (int) r.x(), y = (int) r.y();
        final int w = (int) r.w(), h = (int) r.h();
        // The radius is clamped to half the shorter side so opposite corners never overlap.
        final int rad = Math.min(radius, Math.min(w, h) / 2);

        // The middle band is full width. The loop then fills rounded top and bottom rows.
        g.fill(x, y + rad, x + w, y + h - rad, color);
        for (int row = 0; row < rad; row++) {
            // Inset from the circle equation, sampled at the row's centre. Example: radius 4, row
            // 0 gives 4 - sqrt(16 - 12.25) ≈ 2.06, rounded up to 3.
            final int inset = (int) Math.ceil(rad - Math.sqrt(rad * rad - Math.pow(rad - row - .5, 2)));
            g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            g.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row,
                color);
        }
    }

    /**
     * Tab strip, scrolled so the selected tab stays visible, plus the add-tab
     * and menu controls while focused.
     */
    private static void drawHeader(
        net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
        ChatLayout.Window w, ChatGeometry.Rect r, boolean focused, int mx, int my
    ) {
        // Tabs run from the left up to controls, leaving 24 pixels for the add and menu buttons.
        final int x = (int) r.x(), y = (int) r.y();
        final int right = (int) (r.x() + r.w()), controls = right - 24;
        int cursor = x + 1;
        final int available = Math.max(20, controls - cursor);
        int total = 0;
        for (final ChatLayout.Tab t : w.tabs) {

            // Each tab is its name width plus 6 pixels of padding, capped at 104.
            total += Math.min(104, TextCache.width(font, t.name) + 6);
        }

        int begin = 0, used = 0;
        // When the tabs overflow, leading tabs are skipped until everything through the selected
        // tab fits. Example: available 100, widths 50, 50, 50 with tab 2 selected: used starts at
        // 150, dropping tab 0 gives 100, so drawing begins at tab 1.
        if (total > available) {
            final int selected = Math.max(0, w.tabs.indexOf(w.selected()));
            int used_ = 0;
            for (int i = 0; i <= selected; i++) {
                used_ += Math.min(104, TextCache.width(font, w.tabs.get(i).name) + 6);
            }
            used = used_;
            while (begin < selected && used > available) used -= Math.min(104, TextCache
                .width(font, w.tabs.get(begin++).name) + 6);
        }
        g.enableScissor(x, y, controls, y + 12);

        for (int i = begin; i < w.tabs.size() && cursor < controls; i++) {
            final ChatLayout.Tab tab = w.tabs.get(i);

            final int tabWidth = Math.min(104, TextCache.width(font, tab.name) + 6);
            final boolean selected = tab.id.equals(w.active);

            g.fill(cursor, y, cursor + tabWidth, y + 12,
                selected ? 0x88000000 : 0x44000000);

            TextCache.draw(g, font, TextCache.trim(font, tab.name,
                    tabWidth - 6), cursor + 3, y + 2,
                    selected ? accent() : 0xffaaaaaa, true);

            cursor += tabWidth;
            // The recorded rectangle is clipped at controls, so a partly drawn tab is only
            // clickable where visible.
            tabs.add(new TabHit(w, tab, new ChatGeometry.Rect(cursor - tabWidth,
                y, Math.min(tabWidth, controls
                - (cursor - tabWidth)), 12)));
        }

        g.disableScissor();
        if (focused) {
            // px is the add-tab button and sx the menu button. click() uses the same 24 and 12
            // pixel offsets.
            final int px = controls, sx = right - 12;
            g.fill(px, y, px + 12 - 1, y + 12, 0x55000000);
            g.fill(sx, y, right - 1, y + 12, 0x55000000);

            // + (add tab) and three-bar (context menu) glyphs, accent coloured.
            g.fill(px + 5, y + 2, px + 6, y + 9, accent());
            g.fill(px + 2, y + 5, px + 9, y + 6, accent());
            for (int i = 0; i < 3; i++) {
                g.fill(sx + 2, y + 2 + i * 3, sx + 9, y + 3 + i * 3, accent());
            }
        }
    }

    /**
     * Same edge bitmask as ChatGeometry.bodyEdge. On the right edge, the scrollbar strip takes
     * priority when that view can scroll, so edge 0 is returned there.
     */
    private static int resizeEdge(ChatGeometry.Rect r, double x, double y) {
        final int edge = ChatGeometry.bodyEdge(r, x, y, sw, sh);
        if (edge == 2 && x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4) {
            for (final View view : views.values()) {
                // Matches the view by rectangle identity: the rect stored on the view in render()
                // is the one passed in.
                if (view.rect == r && view.lines.size() > view.capacity) return 0;
            }
        }
        return edge;
    }

    private static void drawResize(
        net.minecraft.client.gui.GuiGraphicsExtractor g, ChatGeometry.Rect r, int mx, int my
    ) {
        // During a resize the dragged edge stays highlighted, even if the pointer leaves it.
        final int e = drag != null && drag.edge != 0
            && drag.window != null && ChatGeometry.bounds(drag.window, sw, sh, inputLeft, inputInset).equals(
            r) ? drag.edge : resizeEdge(r, mx, my);
        if (e == 0) return;

        r = ChatGeometry.body(r);
        // A corner combines a horizontal and a vertical bit. 6 (right and top) and 9 (left and
        // bottom) lie on the rising diagonal, hence the NE cursor.
        final boolean corner = (e & 3) != 0 && (e & 12) != 0;
        final boolean reverse = e == 6 || e == 9;
        g.requestCursor(corner ? reverse ? DIAGONAL_NE : DIAGONAL_NW
            : (e & 3) != 0 ? com.mojang.blaze3d.platform.cursor.CursorTypes.RESIZE_EW
            : com.mojang.blaze3d.platform.cursor.CursorTypes.RESIZE_NS);

        final int x = (int) r.x(), y = (int) r.y();
        final int right = (int) (r.x() + r.w()), bottom = (int) (r.y() + r.h());
        final int color = accent();

        if ((e & 1) != 0) {
            g.fill(x, y, x + 1, bottom, color);
        }

        if ((e & 2) != 0) {
            g.fill(right - 1, y, right, bottom, color);
        }

        if ((e & 4) != 0) {
            g.fill(x, y, right, y + 1, color);
        }

        if ((e & 8) != 0) {
            g.fill(x, bottom - 1, right, bottom, color);
        }

        if (corner) {
            // The 7x7 corner glyph sits 2 pixels inside a left or top edge, or 9 pixels in from a
            // right or bottom edge.
            final int cx = (e & 1) != 0 ? x + 2 : right - 9;
            final int cy = (e & 4) != 0 ? y + 2 : bottom - 9;
            for (int row = 0; row < 7; row++) for (int col = 0; col < 7; col++) if (row == col || row == 0 && col < 4
                || col == 0 && row < 4
                || row == 6 && col > 2 || col == 6 && row > 2) {
                // reverse mirrors the glyph horizontally for the rising-diagonal corners.
                final int px = cx + (reverse ? 6 - col : col);
                g.fill(px, cy + row, px + 1, cy + row + 1, color);
            }
        }
    }

    private static void drawMenu(
        net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int mx, int my
    ) {
        final boolean message = menu.message != null;
        final java.util.List<ChatContextActions.Action> items = ChatContextActions.actions(message);

        // nextStratum draws the menu above the chat lines already emitted.
        g.nextStratum();
        // Fades in over 150 ms from menu.opened, eased, when menu animations are enabled.
        final float alpha = MenuEffects.animated() ? (float) ease(
            Math.min(1, (System.nanoTime() - menu.opened) / 150_000_000.0))
            : 1f;
        final float old = UiOpacity.push(g, alpha);
        ChatPopup.panel(g, menu.x, menu.y, 174, ChatContextActions.height(message));
        if (message) {
            // The message menu's separator sits 4 pixels above its fourth row.
            final int y = menu.y + ChatContextActions.rowY(true, 3) - 4;
            g.fill(menu.x + 10, y, menu.x + 164, y + 1, 0xff4b365f);
        }

        for (int i = 0; i < items.size(); i++) {
            final int y = menu.y + ChatContextActions.rowY(message, i);
            // Rows are 21 pixels tall inside the 174-pixel panel. The hover fill matches what
            // ChatContextActions.at resolves on click.
            if (eu.velredex.client.chat.ChatMessageArea.contains(
                new ChatGeometry.Rect(menu.x + 3, y, 174 - 6, 21), mx, my
            )) {
                g.fill(menu.x + 3, y, menu.x + 174 - 3, y + 21, 0x906b3c96);
            }
            drawActionIcon(g, items.get(i), menu.x + 10, y + 6);
            PixelStyle.text(g, items.get(i).label, menu.x + 28, y + 7, accent());
        }
        UiOpacity.pop(g, old);
    }

    /**
     * Hand-drawn glyphs, about 12 pixels square, one per action. The last branch is a plus sign,
     * with an extra bar for RULE.
     */
    private static void drawActionIcon(
        net.minecraft.client.gui.GuiGraphicsExtractor g, ChatContextActions.Action action, int x, int y
    ) {
        final int color = 0xfff8f3ff;
        if (action == ChatContextActions.Action.COPY) {
            g.fill(x + 2, y, x + 9, y + 10, color);
            g.fill(x + 3, y + 2, x + 8, y + 3, 0xef201a29);
            g.fill(x + 3, y + 5, x + 8, y + 6, 0xef201a29);
            g.fill(x, y + 2, x + 1, y + 12, color);
        } else if (action == ChatContextActions.Action.SEARCH) {
            g.fill(x, y, x + 7, y + 1, color);
            g.fill(x, y + 1, x + 1, y + 7, color);
            g.fill(x + 6, y + 1, x + 7, y + 7, color);
            g.fill(x, y + 6, x + 7, y + 7, color);
            for (int i = 0; i < 4; i++) {
                g.fill(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, color);
            }
        } else if (action == ChatContextActions.Action.EDIT) {
            for (int i = 0; i < 7; i++) {
                g.fill(x + i, y + 8 - i, x + i + 3, y + 10 - i, color);
            }
        } else if (action == ChatContextActions.Action.NEW_WINDOW) {
            g.fill(x, y, x + 11, y + 10, color);
            g.fill(x + 1, y + 3, x + 10, y + 9, 0xef201a29);
        } else {
            g.fill(x + 4, y, x + 6, y + 10, color);
            g.fill(x, y + 4, x + 10, y + 6, color);
            if (action == ChatContextActions.Action.RULE) g.fill(x + 8, y + 9,
                x + 12, y + 10, color);
        }
    }

    private static void showMenu(
        ChatLayout.Window w, ChatLayout.Tab t, double x, double y,
        net.minecraft.client.multiplayer.chat.GuiMessage message
    ) {
        final View view = views.get(w.id);
        // Places the menu beside the message's on-screen span when visible, otherwise near the
        // cursor, fitted to the screen.
        final ChatGeometry.Rect span = message == null || view == null
            ? null : eu.velredex.client.chat.ChatMessageArea.span(view.rows, message);
        final ChatGeometry.Rect r = span == null
            ? ChatContextActions.fit((int) x, (int) y, sw, sh, message != null)
            : ChatContextActions.besideMessage(span, (int) x, (int) y, sw, sh);
        menu = new Menu(w, t, (int) r.x(), (int) r.y(), message, System.nanoTime());
        // Opening a menu abandons the current press, so the release does not treat it as a drag or
        // click.
        drag = null;
        UiSounds.click();
    }

    public static java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> messages(
        ChatLayout.Window w
    ) {
        return messages(w, w.selected());
    }

    /**
     * Filters the full live history on each call instead of using a view's cache, so it works for
     * unrendered tabs. Windows or tabs not in the current layout give an empty list.
     */
    public static java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage> messages(
        ChatLayout.Window w, ChatLayout.Tab tab
    ) {
        if (!layout().windows.contains(w)) return java.util.List.of();

        if (!w.tabs.contains(tab)) return java.util.List.of();

        syncFriends();
        return history.stream().filter(m -> layout().route(tab, m.content()
            .getString(), own(m), info(m)).visible()).toList();
    }

    /**
     * Up to the 64 newest arrivals, newest first. Messages evicted from sourceOrder are not
     * included.
     */
    public static java.util.List<String> recentText() {
        final java.util.ArrayList<String> result = new java.util.ArrayList<>();
        final java.util.Iterator<net.minecraft.client.multiplayer.chat.GuiMessage> iterator =
            sourceOrder.descendingIterator();
        while (iterator.hasNext() && result.size() < 64) {
            result.add(iterator.next().content().getString());
        }
        return result;
    }

    /** Styled form of the newest recent message the suggestion matches, or empty. */
    public static net.minecraft.network.chat.Component recentPreview(
        final eu.velredex.client.chat.ChatSuggestions.Suggestion suggestion) {
        final java.util.Iterator<net.minecraft.client.multiplayer.chat.GuiMessage> iterator =
            sourceOrder.descendingIterator();
        while (iterator.hasNext()) {
            final net.minecraft.network.chat.Component text = iterator.next().content();
            if (suggestion.matches(text.getString())) {
                return text;
            }
        }
        return net.minecraft.network.chat.Component.empty();
    }

    /**
     * Switches and persists the tab if needed. The scroll happens on the next focused render via
     * pendingFocus, after the tab's lines are rebuilt.
     */
    public static void focusMessage(
        ChatLayout.Window w, ChatLayout.Tab tab,
        net.minecraft.client.multiplayer.chat.GuiMessage message
    ) {
        if (!layout().windows.contains(w) || !w.tabs.contains(tab)) return;

        if (!tab.id.equals(w.active)) {
            w.active = tab.id;
            saved();
        }
        pendingFocus = new SearchFocus(w.id, message);
    }

    /** The text style under the cursor, or the tag's hover text left of the line. */
    public static net.minecraft.network.chat.Style styleAt(double x, double y) {
        // Hits from the last frame are reused, so results are at most one frame old.
        if (!pointerInside(x, y)) return null;

        for (int i = hits.size() - 1; i >= 0; i--) {
            final Hit h = hits.get(i);
            if (!eu.velredex.client.chat.ChatMessageArea.contains(h.bounds, x, y)) continue;

            // Left of the text is the tag indicator area, which shows the tag's text as a hover
            // tooltip.
            if (x < h.textX && h.tag != null && h.tag.text() != null) {
                return net.minecraft.network.chat.Style.EMPTY.withHoverEvent(
                    new net.minecraft.network.chat.HoverEvent.ShowText(h.tag.text()));
            }

            // Array holder so the lambda can hand back the style it finds.
            final net.minecraft.network.chat.Style[] result = {null};
            final net.minecraft.client.renderer.state.gui.GuiTextRenderState state
                = new net.minecraft.client.renderer.state.gui.GuiTextRenderState(
                net.minecraft.client.Minecraft.getInstance().font, h.text,
                new org.joml.Matrix3x2f(), 0, 0, -1, 0, true, true, null);

            // Converts screen x into the line's unscaled font space. y is fixed at 4, mid-glyph,
            // since only the row matters.
            net.minecraft.client.gui.ActiveTextCollector.findElementUnderCursor(state,
                (float) ((x - h.textX) / h.scale), 4, s -> result[0] = s);

            return result[0];
        }

        return null;
    }

    /**
     * Topmost-first. The first window containing the point stops the search, so edges of windows
     * beneath it do not count.
     */
    public static boolean resizingAt(double x, double y) {
        if (!custom() || !pointerInside(x, y)) return false;

        for (final ChatLayout.Window w : layout().windows.reversed()) {
            final View v = views.get(w.id);
            if (!w.show || v == null) continue;

            if (resizeEdge(v.rect, x, y) != 0) {
                return true;
            }

            if (v.rect.contains(x, y)) return false;
        }

        return false;
    }

    public static boolean click(
        final net.minecraft.client.gui.screens.Screen parent, double x, double y, int button
    ) {
        // Only claims the click when the custom chat replaces vanilla and the pointer is inside
        // the window.
        if (!replaces() || PixoClient.hideHudForDebug() || !pointerInside(x, y))
            return false;

        // The same rectangle as the queued-messages box drawn in render(): left-click releases one
        // delayed message.
        if (button == 0 && y >= sh - 30 && y < sh - 16 && x < 184
            && Minecraft.getInstance().getChatListener().queueSize() > 0) {
            Minecraft.getInstance().getChatListener().acceptNextDelayedMessage();
            return true;
        }

        if (menu != null) {
            // Every click closes the menu. Only a left-click inside it runs an action, and the
            // click is consumed either way.
            final Menu m = menu; menu = null;
            if (button == 0 && eu.velredex.client.chat.ChatMessageArea.contains(
                new ChatGeometry.Rect(m.x, m.y, 174, ChatContextActions.height(m.message != null)), x, y
            )) {
                // Vertical offset within the menu picks the row. Separators or padding give null.
                final ChatContextActions.Action action = ChatContextActions.at(
                    m.message != null, y - m.y);
                if (action == null) return true;

                final Minecraft mc = Minecraft.getInstance();
                switch (action) {
                    case COPY ->
                        mc.keyboardHandler.setClipboard(m.message.content().getString());

                    case SEARCH ->
                        mc.setScreen(new ChatSearchScreen(parent, m.window, m.tab));

                    case RULE ->
                        mc.setScreen(ChatSettingsScreen.ruleFromMessage(parent,
                            m.window, m.tab, m.message.content().getString()));

                    case EDIT ->
                        mc.setScreen(ChatSettingsScreen.editTab(parent, m.window,
                            m.tab));

                    case NEW_TAB ->
                        mc.setScreen(new eu.velredex.client.chat.ChatTabWizard(
                            parent, m.window, ""));

                    case NEW_WINDOW ->
                        mc.setScreen(new eu.velredex.client.chat.ChatTabWizard(
                            parent, m.window, "", true));

                    case FROM_MESSAGE ->
                        mc.setScreen(new eu.velredex.client.chat.ChatTabWizard(
                            parent, m.window, m.message.content().getString()));
                }
                UiSounds.click();
            }
            return true;
        }

        // Right-click on any line, or left-click on the highlighted message's dots, opens the
        // message menu. Other clicks fall through to window handling.
        if (PixoClient.bool("chat", "message_menu")) for (int i = hits.size() - 1; i >= 0; i--) {
            final Hit h = hits.get(i);
            if (!eu.velredex.client.chat.ChatMessageArea.contains(h.bounds, x, y)) continue;

            final View view = views.get(h.window.id);
            final ChatGeometry.Rect span = view == null ? null
                : eu.velredex.client.chat.ChatMessageArea.span(view.rows, h.source);
            if (button == 1 || button == 0 && span != null
                && eu.velredex.client.chat.ChatMessageArea.contains(
                eu.velredex.client.chat.ChatMessageArea.dots(span), x, y)) {
                showMenu(h.window, h.tab, x, y, h.source);
                return true;
            }
        }

        // Index order reversed, so the topmost window gets the click first.
        for (int index = layout().windows.size() - 1; index >= 0; index--) {
            final ChatLayout.Window w = layout().windows.get(index);
            final View v = views.get(w.id);
            if (!w.show || v == null) continue;

            final ChatGeometry.Rect r = v.rect;
            final int edge = resizeEdge(r, x, y);
            // Edges can lie slightly outside the rectangle, so a press on an edge still counts.
            if (!r.contains(x, y) && edge == 0) continue;

            activeWindow = w.id;
            if (button == 1) {
                for (TabHit th : tabs) {
                    if (th.window == w && th.rect.contains(x, y)) {
                        showMenu(w, th.tab, x, y, null);
                        return true;
                    }
                }
                // Right-click on empty body space opens the selected tab's menu, except on edges
                // and the right 12 pixels. The click is consumed in all cases.
                if (resizeEdge(r, x, y) == 0 && x < r.x() + r.w() - 12)
                    showMenu(w, w.selected(), x, y, null);
                return true;
            }
            // Middle-click closes a tab. Anywhere else it is left unhandled.
            if (button == 2) {
                for (TabHit th : tabs) {
                    if (th.window == w && th.rect.contains(x, y)) {
                        closeTab(w, th.tab);
                        return true;
                    }
                }
                return false;
            }
            if (button != 0) return false;

            // Header control buttons: the right 12 pixels open the menu, the 12 to their left open
            // the tab wizard.
            if (edge == 0 && y >= r.y() && y < r.y() + 12
                && x >= r.x() + r.w() - 24) {
                UiSounds.click();
                if (x >= r.x() + r.w() - 12) {
                    showMenu(w, w.selected(), x, y, null);
                } else {
                    Minecraft.getInstance()
                        .setScreen(new ChatTabWizard(parent, w, ""));
                }
                return true;
            }

            // Created before tab and edge checks so pressing a tab can later become a tear-off
            // drag.
            drag = new Drag(w, r, x, y);

            // Pressing a tab selects and saves it at once, remembering it in the drag for a
            // possible tear-off.
            for (final TabHit tab : tabs) {
                if (edge != 0 || tab.window != w || !tab.rect.contains(x, y)) continue;

                UiSounds.tab();
                w.active = tab.tab.id;
                drag.tab = tab.tab;
                saved();
                return true;
            }

            if (edge != 0) {
                drag.edge = edge;
            } else if (x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4
                && v.lines.size() > v.capacity) {
                drag.bar = true;
                scrollbar(v, y);
            }

            return true;
        }

        return false;
    }

    public static void closeTab(ChatLayout.Window w, ChatLayout.Tab t) {
        // Plays a sound and saves only when the layout actually closed the tab.
        if (layout().closeTab(w, t)) {
            UiSounds.click();
            saved();
        }
    }

    public static void openFilters(
        final net.minecraft.client.gui.screens.Screen parent, ChatLayout.Window w, ChatLayout.Tab t
    ) {
        Minecraft.getInstance().setScreen(ChatSettingsScreen.filters(parent, w, t));
    }

    public static boolean drag(double x, double y) {
        // Leaving the viewport ends the drag. It is still reported as handled if one was active.
        if (!pointerInside(x, y)) {
            final boolean handled = drag != null;
            unfocus();
            return handled;
        }

        if (drag == null) return false;

        final Drag d = drag;
        final double dx = x - d.x, dy = y - d.y;
        // 4-pixel dead zone: smaller motion is treated as a click, decided at release.
        if (!d.moved && Math.hypot(dx, dy) < 4) return true;

        d.moved = true;
        if (d.bar) {
            scrollbar(views.get(d.window.id), y);
            return true;
        }

        // Tear a tab off only once the cursor genuinely leaves its strip.
        if (d.tab != null && d.window.tabs.size() > 1) {
            // A tab stays docked until the cursor leaves a band of ±14 pixels vertically and ±40
            // horizontally. In a single-tab window the whole window moves instead.
            if (Math.abs(dy) < 14 && dx < 40 && dx > -40) return true;

            // Continue dragging the window the tab was detached into.
            d.window = layout().detach(d.window, d.tab);
        }

        // Offsets are measured from the press point and start rectangle, not the previous step, so
        // rounding does not build up.
        var r = d.edge != 0 ? ChatGeometry.resize(d.start, d.edge, dx, dy, sw, sh)
            : new ChatGeometry.Rect(d.start.x() + dx, d.start.y() + dy, d
            .start.w(), d.start.h());

        guides = null;
        // Snapping applies only to moves, and holding Alt disables it.
        if (d.edge == 0 && PixoClient.bool("chat", "snap")
            && !Minecraft.getInstance().hasAltDown()) {
            final var others = layout().windows.stream().filter(
                w -> w != d.window && w.show).map(w -> ChatGeometry.bounds(
                w, sw, sh, inputLeft, inputInset)).toList();
            guides = ChatGeometry.snap(r, others, sw, sh, inputLeft, inputInset);
            r = guides.rect();
        }

        // Written back to the layout on every step, so the next render shows the new bounds.
        ChatGeometry.store(d.window, r, sw, sh, inputLeft, inputInset);
        return true;
    }

    public static boolean release(
        double x, double y, java.util.function.Consumer<net.minecraft.network.chat.Style> action
    ) {
        // Release outside the viewport: the drag is cancelled, and unfocus() still saves it if it
        // had moved.
        if (!pointerInside(x, y)) {
            final boolean handled = drag != null;
            unfocus();
            return handled;
        }

        if (drag == null) return false;

        final Drag d = drag;
        drag = null;
        guides = null;
        if (d.moved) {
            // Iterates a copy, since dock() may change the windows list.
            if (d.tab != null) for (final ChatLayout.Window window : java.util.List
                    .copyOf(layout().windows)) {
                if (window == d.window || !window.show) continue;

                // Dropping a tab on another window's header docks it there.
                final ChatGeometry.Rect r = ChatGeometry.bounds(window, sw, sh, inputLeft, inputInset);
                // Only the 12-pixel header strip of another visible window accepts a dropped tab.
                if (new ChatGeometry.Rect(r.x(), r.y(), r.w(), 12)
                    .contains(x, y)) {
                    layout().dock(d.window, window, d.tab);
                    UiSounds.drop();

                    break;
                }
            }

            // Any moved drag is saved, whether it was a move, resize, scrollbar drag or tear-off.
            saved();
        } else if (d.tab == null && d.edge == 0 && !d.bar) {
            // A plain click on chat content (links, hover references).

            final net.minecraft.network.chat.Style s = styleAt(x, y);
            if (s != null) {
                action.accept(s);
            }
        }

        return true;
    }

    /**
     * Maps the cursor to a scroll target with the thumb centred on it. The top of the track is
     * maximum scroll and the bottom is 0. Example: height 78, thumb 15.6, 32 extra lines, cursor
     * at mid-track gives 0.5 * 32 = 16.
     */
    private static void scrollbar(final View v, double y) {
        final double top = v.rect.y() + 12 + 5, height = v.rect.h() - 12 - 10;
        final double thumb = Math.max(12, height * v.capacity / v.lines.size());
        v.target = (1 - ChatLayout.clamp((y - top - thumb / 2)
            / Math.max(1, height - thumb), 0, 1)) * Math.max(0, v.lines.size()
            - v.capacity);
        v.scroll = v.target;
    }

    public static boolean scroll(double x, double y, double amount) {
        // Scrolling closes any menu, even when the scroll is not consumed.
        dismissMenu();

        if (!replaces() || amount == 0 || !pointerInside(x, y)) return false;

        for (final ChatLayout.Window w : layout().windows.reversed()) {
            final View v = views.get(w.id);
            if (v == null || !w.show || !v.rect.contains(x, y)) continue;

            activeWindow = w.id;
            // Wheel over the header cycles tabs when there are more than one: scrolling up selects
            // the previous tab, and floorMod wraps from first to last.
            if (y < v.rect.y() + 12 && w.tabs.size() > 1) {
                final int index = Math.floorMod(w.tabs.indexOf(w.selected())
                    + (amount > 0 ? -1 : 1), w.tabs.size());
                w.active = w.tabs.get(index).id;
                saved();
            } else {
                // Three lines per notch, or one with Shift, clamped to the scrollable range.
                v.target = ChatLayout.clamp(v.target + amount * (net.minecraft.client.Minecraft
                    .getInstance().hasShiftDown() ? 1 : 3), 0, Math.max(0, v.lines.size() - v.capacity));
            }

            return true;
        }

        return false;
    }

    public static void page(int direction) {
        dismissMenu();
        View v = views.get(activeWindow);
        // Before any click or scroll sets activeWindow, the first view found is used.
        if (v == null) v = views.values().stream().findFirst().orElse(null);
        if (v == null) return;

        // Pages by capacity minus one so a line of context carries over between pages.
        v.target = ChatLayout.clamp(v.target + direction * (v.capacity - 1), 0, Math
            .max(0, v.lines.size() - v.capacity));
    }

    private static boolean pointerInside(double x, double y) {
        final Minecraft mc = Minecraft.getInstance();
        // Requires the pointer in the viewport, the game window focused and GLFW reporting the
        // cursor over it, so clicks elsewhere do not drive the chat.
        return ChatGeometry.insideViewport(x, y, sw, sh) && mc.isWindowActive()
            && GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_HOVERED) == 1;
    }

    public static void unfocus() {
        // Geometry was already stored during the drag. Only persistence remains, and only if
        // something moved.
        final boolean moved = drag != null && drag.moved;
        drag = null;
        menu = null;
        guides = null;
        if (moved) saved();
    }

    private ChatSystem() {
    }

}
