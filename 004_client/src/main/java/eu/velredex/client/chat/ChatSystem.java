/*
 * Runs a custom multi-window chat: it records each incoming message with its arrival time and
 * sender, routes messages into window tabs through the layout's filters, wraps and caches their
 * lines for each window, and draws them with scrolling, arrival slide and fade, tab headers,
 * scrollbars, resize handles and a context menu. render runs every frame and rebuilds the hit
 * lists (hits, tabs) and each view's rect, and the input handlers (click, drag, release, scroll,
 * styleAt) read them, so input always acts on the last rendered frame. A shared revision counter,
 * bumped by invalidate, marks every view stale, and a view rewraps only when its stored revision,
 * width or tab differs. A mouse gesture flows click, then drag, then release through the shared
 * drag field, and unfocus cancels it at any point.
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
import eu.velredex.fabric.SdlInput;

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

public final class ChatSystem {
    /** Arrival time of each message, used for animation timing. */
    private static final Map<GuiMessage, Long> arrivals = new WeakHashMap<>();
    /**
     * Views are keyed by window id, created lazily in render, and dropped there once a revision
     * passes in which their window no longer exists.
     */
    private static final Map<String, View> views = new HashMap<>();
    /**
     * Compared by identity in render: a different layout object clears every view.
     */
    private static ChatLayout previousLayout;
    /**
     * Global change counter; each View remembers the value it was built at and rebuilds when they
     * differ.
     */
    private static int revision;
    /**
     * GUI size captured in render and reused by the input handlers to compute window bounds
     * between frames.
     */
    private static int sw, sh;
    /**
     * Starts at -1 so the first syncFriends call always loads the friend set.
     */
    private static long friendsRevision = -1L;
    private static Set<UUID> friends = Set.of();
    /**
     * Keyed by object identity, so two messages with equal content keep separate sender info; its
     * size is bounded by sourceOrder.
     */
    private static final Map<GuiMessage, ChatLayout.MessageInfo> sources = new IdentityHashMap<>();
    /**
     * Messages oldest first; used to evict the oldest sender info and to scan newest-first in
     * recentText and recentPreview.
     */
    private static final ArrayDeque<GuiMessage> sourceOrder = new ArrayDeque<>();
    /**
     * Recomputes the friend set only when the account revision changes and keeps only accepted
     * friends, then invalidates so routing rules that check the friend flag are re-evaluated.
     */
    private static void syncFriends() {
        long next = AccountService.revision();
        if (next == friendsRevision) return;
        friendsRevision = next;
        friends = AccountService.state().friends().stream()
                .filter(f -> f.accepted()).map(f -> f.uuid()).collect(Collectors.toUnmodifiableSet());
        invalidate();
    }
    /**
     * Combines the stored sender and server of a message with a friend flag computed against the
     * current friend set and the local user name; untracked messages fall back to UNKNOWN.
     */
    private static ChatLayout.MessageInfo info(GuiMessage message) {
        var origin = sources.getOrDefault(message, ChatLayout.MessageInfo.UNKNOWN);
        UUID sender = origin.sender();
        return new ChatLayout.MessageInfo(sender, sender != null && friends.contains(sender), origin.server(),
                Minecraft.getInstance().getUser().getName());
    }
    /**
     * The message list from the last render call, reused by messages() to filter outside a frame.
     */
    private static List<GuiMessage> history = List.of();
    /**
     * Lets render prune views of deleted windows only once for each revision.
     */
    private static int prunedRevision = -1;
    private static long fontGeneration = -1L;
    /**
     * Id of the window last clicked or scrolled; page() scrolls this window.
     */
    private static String activeWindow;
    /**
     * Turning smooth mode on or off clears all views so arrival motion is rebuilt from scratch.
     */
    private static boolean smoothWasOn;

    /**
     * -1 is 0xFFFFFFFF in ARGB, so accents, tab text and the scrollbar thumb are drawn opaque
     * white.
     */
    private static int accent() { return -1; }

    public static boolean custom() { return PixoClient.on("chat"); }
    public static boolean replaces() { return custom(); }
    /**
     * Smooth motion needs the chat feature, its smooth option and the profile's global animations
     * flag all enabled.
     */
    public static boolean smooth() { return custom() && PixoClient.bool("chat", "smooth") && PixoClient.config().profile().animations; }
    public static ChatLayout layout() { return PixoClient.config().profile().chat; }

    /**
     * Returns the animation fraction; for example a 200 ms duration and 100 ms elapsed gives 0.5,
     * while a duration of zero or less, or smooth mode off, returns 1 immediately.
     */
    public static double progress(long since, long now) {
        if (!smooth()) return 1.0;
        double ms = PixoClient.number("chat", "duration");
        return ms <= 0 ? 1.0 : ChatLayout.clamp((now - since) / (ms * 1_000_000.0), 0, 1);
    }

    /**
     * Cubic ease-out: t = 0.5 gives 1 - 0.125 = 0.875, so motion is fast at first and slows near
     * the end.
     */
    public static double ease(double t) { return 1 - Math.pow(1 - t, 3); }
    public static void invalidate() { revision++; }
    /**
     * Besides marking views stale, drops every cached wrap so the next render rewraps all lines.
     */
    public static void rewrap() { views.clear(); invalidate(); }
    public static void saved() { invalidate(); PixoClient.saveAsync(null); }

    /**
     * Resets all message tracking, cached views, hit lists and pending gestures, then invalidates.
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

    /** Records a new chat message's arrival and sender, then plays any matching filter sounds. */
    public static void incoming(GuiMessage message) {
        // Friends are synced first so the sound filters below see the current friend set.
        syncFriends();
        arrivals.put(message, System.nanoTime());
        // The sender and server come from ChatHeads' static fields at arrival time; the friend
        // flag is stored false and computed later by info().
        sources.put(message, new ChatLayout.MessageInfo(ChatHeads.sender, false, ChatHeads.serverSystem));
        sourceOrder.addLast(message);
        // Sender info is kept for at most 2048 messages.
        while (sourceOrder.size() > 2048) sources.remove(sourceOrder.removeFirst());
        invalidate();
        // Arrival and sender tracking happens even when the custom chat is off; only the filter
        // sounds need it on.
        if (!custom()) return;
        boolean own = own(message);
        String text = message.content().getString();
        // The played set makes each sound name play at most once per message, even when several
        // filters on several tabs match.
        Set<String> played = new HashSet<>();
        for (var window : layout().windows)
            for (var tab : window.tabs)
                for (var filter : tab.filters)
                    if (filter.playSound && filter.matches(text, own, info(message))
                            && played.add(filter.sound)) play(filter.sound);
    }

    /**
     * Maps a sound name to a game event; any unknown name falls back to the note block pling, and
     * the sound plays as a UI sound.
     */
    public static void play(String sound) {
        SoundEvent event = switch (sound) {
            case "Bell" -> SoundEvents.BELL_BLOCK;
            case "Experience" -> SoundEvents.EXPERIENCE_ORB_PICKUP;
            case "Click" -> SoundEvents.UI_BUTTON_CLICK.value();
            default -> SoundEvents.NOTE_BLOCK_PLING.value();
        };
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0F, 0.5F));
    }
    /** True when the message's resolved sender is the local player. */
    private static boolean own(GuiMessage m) {
        Minecraft mc = Minecraft.getInstance();
        // Ownership is resolved from the message content itself, not from the sender stored in
        // sources.
        UUID sender = ChatHeads.resolve(m.content());
        return sender != null && mc.player != null && sender.equals(mc.player.getUUID());
    }


    /**
     * One wrapped visual row; part is the row's index in its message's wrapped output, and arrival
     * is Long.MIN_VALUE when no arrival time was recorded.
     */
    private record Line(GuiMessage source, FormattedCharSequence text, ChatLayout.Filter filter,
                        int part, long arrival) {}

    /** Per-window retained state: wrapped lines, scrolling and the last frame's layout. */
    private static final class View {
        /**
         * Wrapped lines per message, passed the current list and width before each rebuild so
         * lookups match the current content width.
         */
        final ChatLineCache<GuiMessage, List<FormattedCharSequence>> wrapped = new ChatLineCache<>();
        List<Line> lines = List.of();
        /**
         * revision -1 forces a build on first render; width is the content width the lines were
         * wrapped at.
         */
        int revision = -1, width;
        String tab;
        /**
         * Line index 0 is drawn at the bottom edge; scroll is the animated count of lines scrolled
         * up from there and target is where it is heading.
         */
        double scroll, target;
        final ChatArrivalMotion motion = new ChatArrivalMotion();
        /**
         * Timestamp of the previous frame for this view; 0 means none yet.
         */
        long frame;
        /**
         * Bounds from the last render, read by the input handlers between frames.
         */
        ChatGeometry.Rect rect;
        List<ChatMessageArea.Row<GuiMessage>> rows = List.of();
        GuiMessage highlighted;
        /**
         * slide is how many pixels the rows are pushed down while newly arrived lines animate in.
         */
        double lineHeight = 9, scale = 1, slide;
        /**
         * Number of whole lines that fit in the message area.
         */
        int capacity;
    }

    /**
     * A search result to scroll to, applied by the next focused render of that window.
     */
    private record SearchFocus(String window, GuiMessage message) {}
    private static SearchFocus pendingFocus;

    /**
     * One drawn row's clickable area and text, recorded only in focused frames; click and styleAt
     * scan these newest-drawn first.
     */
    private record Hit(ChatGeometry.Rect bounds, FormattedCharSequence text, double textX, double scale,
                       GuiMessageTag tag, GuiMessage source, ChatLayout.Window window,
                       ChatLayout.Tab tab) {}
    private record TabHit(ChatLayout.Window window, ChatLayout.Tab tab, ChatGeometry.Rect rect) {}
    private static final List<Hit> hits = new ArrayList<>();
    private static final List<TabHit> tabs = new ArrayList<>();
    private static Drag drag;
    private static Menu menu;
    // Left edge and bottom inset of the chat input, used when placing windows.
    private static double inputLeft = 2.0;
    private static int inputInset = 14;
    public static void inputBounds(double left, int bottomInset) { inputLeft = left; inputInset = bottomInset; }
    /**
     * Snap result of the current move, drawn as guide lines while the drag has moved.
     */
    private static ChatGeometry.Snap guides;
    /**
     * Custom diagonal resize cursors, falling back to the all-directions resize cursor.
     */
    private static final CursorType DIAGONAL_NW = CursorType.createStandardCursor(221191, "pixo_resize_nwse", CursorTypes.RESIZE_ALL);
    private static final CursorType DIAGONAL_NE = CursorType.createStandardCursor(221192, "pixo_resize_nesw", CursorTypes.RESIZE_ALL);

    /**
     * State of one left-button gesture: the start rect and pointer, an edge bitmask (1 left, 2
     * right, 4 top, 8 bottom), the tab when it started on a tab, moved once past a 4 px threshold,
     * and bar when it grabbed the scrollbar.
     */
    private static final class Drag {
        ChatLayout.Window window;
        ChatLayout.Tab tab;
        ChatGeometry.Rect start;
        int edge;
        double x, y;
        boolean moved, bar;
        Drag(ChatLayout.Window window, ChatGeometry.Rect start, double x, double y) {
            this.window = window; this.start = start; this.x = x; this.y = y;
        }
    }

    /**
     * A null message means a window or tab menu rather than a message menu; opened drives the
     * fade-in.
     */
    private record Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y,
                        GuiMessage message, long opened) {
        Menu(ChatLayout.Window window, ChatLayout.Tab tab, int x, int y) { this(window, tab, x, y, null, System.nanoTime()); }
    }

    public static void render(GuiGraphicsExtractor g, Font font, List<GuiMessage> messages,
                              int ticks, int mx, int my, boolean focused) {
        // Stored so messages() can filter the same list outside rendering.
        history = messages;
        syncFriends();
        Minecraft mc = Minecraft.getInstance();
        sw = g.guiWidth();
        sh = g.guiHeight();
        // Hit lists are rebuilt every frame, and only focused frames add row hits, so clicks can
        // hit rows only after a focused frame.
        hits.clear();
        tabs.clear();
        for (View view : views.values()) view.highlighted = null;
        // Hidden chat cancels any gesture or menu and leaves the hit lists empty.
        if (!custom() || mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN || PixoClient.hideHudForDebug()) {
            unfocus();
            return;
        }

        ChatLayout config = layout();
        ChatGeometry.upgrade(config, sw, sh);
        // active means backgrounds and headers are drawn and age fading is skipped.
        boolean active = focused || PeekChat.visible();
        boolean motion = smooth();
        // Header controls, hover peeking and resize handles only react while focused and the
        // pointer is inside the game viewport.
        boolean hoverHeader = focused && pointerInside(mx, my);
        // For example a 250 ms duration gives 2.5e8 ns; 0 disables the arrival animation.
        double transitionNanos = motion ? Math.max(0, PixoClient.number("chat", "duration")) * 1_000_000.0 : 0;
        boolean fadeIn = motion && PixoClient.bool("chat", "fade");
        if (config != previousLayout || TextCache.generation() != fontGeneration || smoothWasOn != motion) {
            // Layout, font or animation changes invalidate all wrapped views.
            views.clear();
            previousLayout = config;
            fontGeneration = TextCache.generation();
            smoothWasOn = motion;
        }
        // Views whose window id is gone from the layout are removed once per revision.
        if (prunedRevision != revision) {
            var live = new HashSet<String>(); for (var w : config.windows) live.add(w.id); views.keySet().removeIf(id -> !live.contains(id));
            prunedRevision = revision;
        }
        // Leaving the viewport while focused cancels any drag or open menu.
        if (!hoverHeader) unfocus();
        long frameTime = System.nanoTime();
        ChatLayout.Window peekWindow = null;
        // Windows are checked topmost first (reverse of draw order), and only the first window
        // containing the pointer gets message hover highlighting.
        if (hoverHeader && drag == null && menu == null)
            for (var w : config.windows.reversed()) if (w.show && ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset).contains(mx, my)) { peekWindow = w; break; }

        for (var window : config.windows) {
            if (!window.show) continue;
            View view = views.computeIfAbsent(window.id, ignored -> new View());
            ChatLayout.Tab tab = window.selected();
            // While unfocused every window snaps back to the newest lines.
            if (!focused) { view.target = 0; view.scroll = 0; }
            double chatScale = mc.options.chatScale().get();
            ChatGeometry.Rect r = ChatGeometry.bounds(window, sw, sh, inputLeft, inputInset);
            view.rect = r;
            view.scale = chatScale;
            // Line height is at least 9: with spacing 0.5, (int) 13.5 gives 13, then times the
            // chat scale, so scale 1 gives 13.
            view.lineHeight = Math.max(9, (int) (9 * (mc.options.chatLineSpacing().get() + 1))) * chatScale;
            // The header strip sits above the message area; lines stack up from its bottom edge.
            int headerHeight = 12;
            int padding = 5;
            double layoutBottom = r.y() + r.h() - padding;
            double top = r.y() + headerHeight + padding;
            // For example a 100 px tall window gives a 78 px area (100 - 12 - 10), which holds 8
            // lines of 9 px.
            view.capacity = Math.max(1, (int) ((layoutBottom - top) / view.lineHeight));

            // Text is wrapped in unscaled units, so the pixel width minus both paddings and a 24
            // px reserve is divided by the scale: 320 px at scale 1 gives 286, and the result is
            // never below 24.
            int contentWidth = Math.max(24, (int) ((r.w() - padding * 2 - 24) / chatScale));
            // Rebuilds when anything invalidated, the width changed or another tab was selected.
            if (view.revision != revision || view.width != contentWidth || !tab.id.equals(view.tab)) {
                boolean tabChanged = !tab.id.equals(view.tab);
                // The line at floor(scroll) is the one drawn at the bottom edge; an empty list
                // gives -1.
                int oldStart = Math.min((int) Math.floor(view.scroll), view.lines.size() - 1);
                // No anchor when the tab changed, the view sits at the bottom, the width changed
                // or there were no lines, so those cases keep or reset the scroll instead of
                // tracking a row.
                Line anchor = tabChanged || view.target <= 0 || view.width != contentWidth || oldStart < 0 ? null : view.lines.get(oldStart);
                view.wrapped.retain(messages, contentWidth);
                List<Line> rebuilt = new ArrayList<>();
                view.motion.clear(); // arrivals are derived state; rebuild them during wrapping
                for (GuiMessage message : messages) {
                    // Routing decides both whether the tab shows the message and which filter, if
                    // any, highlights it.
                    ChatLayout.Match route = config.route(tab, message.content().getString(), own(message), info(message));
                    if (!route.visible()) continue;
                    List<FormattedCharSequence> visual = view.wrapped.get(message, () -> message.splitLines(font, contentWidth));
                    Long arrival = arrivals.get(message);
                    long arrivedAt = arrival == null ? Long.MIN_VALUE : arrival;
                    // Only messages with a recorded arrival time feed the slide motion.
                    if (arrival != null) view.motion.add(arrivedAt, visual.size(), frameTime, transitionNanos);
                    // Each message's wrapped rows are added last-first so its final row gets the
                    // lowest index and sits nearest the bottom.
                    for (int i = visual.size() - 1; i >= 0; i--) {
                        rebuilt.add(new Line(message, visual.get(i), route.highlight(), i, arrivedAt));
                    }
                }
                // Switching tabs always returns to the newest lines.
                if (tabChanged) {
                    view.scroll = 0;
                    view.target = 0;
                } else if (anchor != null) {
                    // Keep the previously top-visible row in place after the lines are rebuilt.
                    for (int i = 0; i < rebuilt.size(); i++) {
                        Line line = rebuilt.get(i);
                        if (line.source == anchor.source && line.part == anchor.part) {
                            // Scroll and target shift by the anchor's index change: an anchor at
                            // 10 that new lines push to 13 adds 3, so the view does not jump.
                            view.target += i - oldStart; view.scroll += i - oldStart; break;
                        }
                    }
                }
                view.lines = rebuilt;
                view.revision = revision;
                view.width = contentWidth;
                view.tab = tab.id;
            }

            // Applied only in a focused frame of the matching window and cleared afterwards even
            // if the message is not found; the match is centred, so index 40 with capacity 10
            // scrolls to 35.
            if (focused && pendingFocus != null && pendingFocus.window.equals(window.id)) {
                for (int i = 0; i < view.lines.size(); i++)
                    if (view.lines.get(i).source == pendingFocus.message) {
                        view.scroll = view.target = Math.max(0, i - view.capacity / 2); break;
                    }
                pendingFocus = null;
            }
            // For example 50 lines with capacity 8 lets target range from 0 to 42.
            view.target = ChatLayout.clamp(view.target, 0, Math.max(0, view.lines.size() - view.capacity));
            // The first frame counts as one second so scroll lands at once, and later frames are
            // capped at 0.1 s so a stall cannot overshoot.
            double seconds = view.frame == 0 ? 1 : Math.min(.1, (frameTime - view.frame) / 1e9);
            view.frame = frameTime;
            // Exponential approach: at 60 fps each frame covers 1 - e^-0.4, about 33 %, of the
            // remaining distance.
            view.scroll = motion ? view.scroll + (view.target - view.scroll)
                    * (1 - Math.exp(-24 * seconds)) : view.target;
            // Snaps the last hundredth of a line so scroll settles exactly on target.
            if (Math.abs(view.scroll - view.target) < .01) view.scroll = view.target;
            double arrivalSlide = view.motion.remainingLines(frameTime, transitionNanos)
                    * view.lineHeight;
            // The arrival slide applies only at the bottom and never exceeds the message area height.
            view.slide = view.target == 0 ? Math.min(arrivalSlide, layoutBottom - top) : 0;
            if (active) {
                // window.background is shifted into the alpha byte over black.
                rounded(g, ChatGeometry.body(r), window.rounded, window.background << 24);
                drawHeader(g, font, window, r, focused, mx, my);
            }

            // Clips rows to the message area so partial rows and the slide stay under the header.
            g.enableScissor((int) r.x(), (int) top, (int) (r.x() + r.w()), (int) layoutBottom);
            // One line before floor(scroll) and three past capacity, plus the lines covered by the
            // slide, so partially visible rows are still drawn.
            int first = Math.max(0, (int) Math.floor(view.scroll) - 1);
            List<ChatMessageArea.Row<GuiMessage>> freshRows = new ArrayList<>();
            ChatGeometry.Rect presentation = ChatMessageArea.content(r, top, layoutBottom);
            if (focused) for (int i = first; i < Math.min(view.lines.size(), first + view.capacity + 3
                    + (int) (view.slide / view.lineHeight)); i++) {
                double y = layoutBottom - (i - view.scroll + 1) * view.lineHeight + view.slide;
                if (y < layoutBottom && y + view.lineHeight > top)
                    freshRows.add(new ChatMessageArea.Row<>(view.lines.get(i).source, new ChatGeometry.Rect(
                            presentation.x(), Math.max(top, y), presentation.w(),
                            Math.min(layoutBottom, y + view.lineHeight) - Math.max(top, y))));
            }
            view.rows = freshRows;
            // Highlight priority: none with the message menu option off, the open menu's message
            // in its own window, otherwise the hovered row in the peek window.
            view.highlighted = !PixoClient.bool("chat", "message_menu") ? null
                    : menu != null ? menu.window == window ? menu.message : null
                    : peekWindow == window ? ChatMessageArea.at(freshRows, mx, my) : null;
            for (int i = first; i < Math.min(view.lines.size(),
                    first + view.capacity + 3 + (int) (view.slide / view.lineHeight)); i++) {
                Line line = view.lines.get(i);
                double y = layoutBottom - (i - view.scroll + 1) * view.lineHeight + view.slide;
                if (y >= layoutBottom || y + view.lineHeight <= top) continue;
                // When not active a line stays fully visible for 180 ticks after being added, then
                // fades linearly: 190 ticks gives 0.5 and 200 gives 0.
                double age = active ? 1
                        : ChatLayout.clamp((1 - (ticks - line.source.addedTime()) / 200.0) * 10, 0, 1);
                // Lines with no recorded arrival, or with the animation off, count as fully
                // arrived.
                double inProgress = transitionNanos <= 0 || line.arrival == Long.MIN_VALUE ? 1 :
                    ChatLayout.clamp((frameTime - line.arrival) / transitionNanos, 0, 1);
                double fade = age * age * (fadeIn ? ease(inProgress) : 1);
                // Nearly invisible rows are skipped, which also keeps them out of the hit list.
                if (fade < .015) continue;
                // Chat opacity scales text alpha with a 10 % floor: opacity 1 gives 255 × fade and
                // opacity 0 gives about 25 × fade.
                int textAlpha = (int) (255 * fade * (mc.options.chatOpacity().get() * .9 + .1));
                // Drops the first character of the filter colour and parses the rest as hex RGB.
                int rowBack = line.filter != null && line.filter.colorBackground
                        ? Integer.parseInt(line.filter.color.substring(1), 16) : 0;
                // When active the window body already has a background, so a row gets its own fill
                // only when a filter asks for a coloured background.
                if (!active || line.filter != null && line.filter.colorBackground)
                    g.fill((int) r.x(), (int) y, (int) (r.x() + r.w()),
                            (int) (y + view.lineHeight), ((int) (fade * window.background) << 24) | rowBack);
                if (line.source == view.highlighted) g.fill(
                        (int) presentation.x(), (int) y, (int) (presentation.x() + presentation.w()),
                        (int) Math.ceil(y + view.lineHeight), 0x456D5386);

                double textX = r.x() + padding;
                // Centres the 8 px glyph height within the line height.
                double textY = y + (view.lineHeight - 8 * chatScale) / 2;
                // Everything up to popMatrix is drawn in scaled text space with its origin at the
                // line's left edge.
                g.pose().pushMatrix();
                g.pose().translate((float) textX, (float) textY);
                g.pose().scale((float) chatScale, (float) chatScale);
                g.text(font, NameEffects.sequence(line.text, "chat"), 0, 0, (textAlpha << 24) | 0xFFFFFF, true);
                TwitchImages.draw(g, font, line.text, textAlpha);
                UUID head = ChatHeads.enabled() ? ChatHeads.head(line.text) : null;
                if (head != null && mc.getConnection() != null) {
                    PlayerInfo info = mc.getConnection().getPlayerInfo(head);
                    if (info != null) PlayerFaceExtractor.extractRenderState(g, info.getSkin(), 0, 0, 8, (textAlpha << 24) | 0xFFFFFF);
                }
                GuiMessageTag tag = line.source.tag();
                if (tag != null) {
                    // The tag indicator is a 1 px bar just left of the text, spanning the full
                    // line height in unscaled units.
                    g.fill(-2, 0, -1, (int) (view.lineHeight / chatScale),
                            (textAlpha << 24) | tag.indicatorColor());
                    // Part 0 is the message's first wrapped row, so the tag icon appears once,
                    // after its text.
                    if (line.part == 0 && tag.icon() != null)
                        tag.icon().extractRenderState(g, font.width(line.text) + 4, 0);
                }
                g.pose().popMatrix();

                if (focused) hits.add(new Hit(new ChatGeometry.Rect(
                        presentation.x(), Math.max(top, y), presentation.w(),
                        Math.min(layoutBottom, y + view.lineHeight) - Math.max(top, y)),
                        line.text,
                        textX, chatScale, tag, line.source, window, tab));
            }
            g.disableScissor();
            // The scrollbar is drawn only when lines overflow the area.
            if (focused && view.lines.size() > view.capacity) {
                double track = layoutBottom - top;
                double thumb = Math.max(12, track * view.capacity / view.lines.size());
                double travel = view.lines.size() - view.capacity;
                // scroll 0 puts the thumb at the bottom and scroll equal to travel puts it at the
                // top; 40 lines with capacity 8 in a 78 px track give a 15.6 px thumb and 32 lines
                // of travel.
                double thumbY = top + (track - thumb) * (1 - view.scroll / travel);
                g.fill((int) (r.x() + r.w() - 8), (int) top, (int) (r.x() + r.w() - 5),
                        (int) layoutBottom, 0x66352B40);
                g.fill((int) (r.x() + r.w() - 8), (int) thumbY, (int) (r.x() + r.w() - 5),
                        (int) (thumbY + thumb), accent());
            }
            if (hoverHeader) drawResize(g, r, mx, my);
        }
        if (focused) {
            // Snap guides are shown only while a move drag has passed its threshold.
            if (guides != null && drag != null && drag.moved) {
                if (guides.vertical() != null) g.fill(guides.vertical(), 0, guides.vertical() + 1, sh, 0x99FFFFFF);
                if (guides.horizontal() != null) g.fill(0, guides.horizontal(), sw, guides.horizontal() + 1, 0x99FFFFFF);
            }
            // This notice's bounds match the queue hit area checked first in click.
            long queued = mc.gui.chatListener().queueSize();
            if (queued > 0) {
                PixelStyle.box(g, 4, sh - 30, 180, 14, 0xDD000000, 0xFF777777);
                PixelStyle.text(g, "Queued messages: " + queued + "  >", 8, sh - 27, 0xFFFFFFFF);
            }
            // Draws three 2 px dots in the dots area of each highlighted message's row span.
            if (PixoClient.bool("chat", "message_menu"))
                for (View view : views.values()) if (view.highlighted != null) {
                    ChatGeometry.Rect span = ChatMessageArea.span(view.rows, view.highlighted);
                    if (span == null) continue;
                    ChatGeometry.Rect dots = ChatMessageArea.dots(span);
                    int dotX = (int) dots.x(), dotY = (int) dots.y();
                    int centre = (int) Math.round(dots.y() + dots.h() / 2) - 1;
                    for (int i = 0; i < 3; i++)
                        g.fill(dotX + 3 + i * 3, centre, dotX + 5 + i * 3, centre + 2, PixelStyle.WHITE);
                }
            // An open menu takes precedence over hover tooltips, and tooltips are suppressed
            // during a drag.
            if (menu != null) drawMenu(g, font, mx, my);
            else if (hoverHeader && drag == null) {
                Style style = styleAt(mx, my);
                if (style != null) g.componentHoverEffect(font, style, mx, my);
            }
        }
    }

    /**
     * Fills the middle band, then each corner row inset by where a circle of the radius crosses
     * that row's centre; radius 4 gives insets 3, 2, 1, 1 from the edge inward, and the radius is
     * capped at half the smaller side.
     */
    private static void rounded(GuiGraphicsExtractor g, ChatGeometry.Rect r, int rounding, int color) {
        int x = (int) r.x(), y = (int) r.y(), w = (int) r.w(), h = (int) r.h();
        int radius = Math.min(rounding, Math.min(w, h) / 2);
        g.fill(x, y + radius, x + w, y + h - radius, color);
        for (int row = 0; row < radius; row++) {
            int inset = (int) Math.ceil(radius - Math.sqrt(radius * radius
                    - Math.pow(radius - row - .5, 2)));
            g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            g.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
        }
    }

    /**
     * Tab widths are the text width plus 6, capped at 104, and the rightmost 24 px are reserved
     * for the add and settings buttons.
     */
    private static void drawHeader(GuiGraphicsExtractor g, Font font, ChatLayout.Window window,
                                   ChatGeometry.Rect r, boolean focused, int mx, int my) {
        int x = (int) r.x(), y = (int) r.y(), right = (int) (r.x() + r.w());
        int controls = right - 24, tabX = x + 1, available = Math.max(20, controls - tabX);
        int total = 0;
        for (var tab : window.tabs) total += Math.min(104, TextCache.width(font, tab.name) + 6);
        int first = 0;
        // When the tabs overflow, leading tabs are dropped until everything up to the selected tab
        // fits or the selected tab is first.
        if (total > available) {
            int selected = Math.max(0, window.tabs.indexOf(window.selected()));
            int used = 0;
            for (int i = 0; i <= selected; i++) used += Math.min(104, TextCache.width(font, window.tabs.get(i).name) + 6);
            for (; first < selected && used > available;
                 used -= Math.min(104, TextCache.width(font, window.tabs.get(first++).name) + 6)) {}
        }
        // Clip the tabs so they never paint over the header controls.
        g.enableScissor(x, y, controls, y + 12);
        for (int i = first; i < window.tabs.size() && tabX < controls; i++) {
            var tab = window.tabs.get(i);
            int tabWidth = Math.min(104, TextCache.width(font, tab.name) + 6);
            boolean selected = tab.id.equals(window.active);
            g.fill(tabX, y, tabX + tabWidth, y + 12, selected ? 0x88000000 : 0x44000000);
            TextCache.draw(g, font, TextCache.trim(font, tab.name, tabWidth - 6), tabX + 3, y + 2,
                    selected ? accent() : 0xFFAAAAAA, true);
            // The hit rect is cut at the controls so a partly visible tab only reacts on its
            // visible part.
            tabs.add(new TabHit(window, tab, new ChatGeometry.Rect(tabX, y, Math.min(tabWidth, controls - tabX), 12)));
            tabX += tabWidth;
        }
        g.disableScissor();
        if (focused) {
            // The add button is an 11 px box with a plus; the settings button holds three bars.
            int addX = controls, settingsX = right - 12;
            g.fill(addX, y, addX + 11, y + 12, 0x55000000);
            g.fill(settingsX, y, right - 1, y + 12, 0x55000000);
            g.fill(addX + 5, y + 2, addX + 6, y + 9, accent());
            g.fill(addX + 2, y + 5, addX + 9, y + 6, accent());
            for (int i = 0; i < 3; i++) g.fill(settingsX + 2, y + 2 + i * 3,
                    settingsX + 9, y + 3 + i * 3, accent());
        }
    }

    /**
     * Returns the body edge under the point, except that the right edge becomes 0 inside the
     * scrollbar column of an overflowing view, so the scrollbar grab takes priority; the view is
     * matched by rect identity.
     */
    private static int resizeEdge(ChatGeometry.Rect r, double x, double y) {
        int edge = ChatGeometry.bodyEdge(r, x, y, sw, sh);
        if (edge == 2 && x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4)
            for (View view : views.values())
                if (view.rect == r && view.lines.size() > view.capacity) return 0;
        return edge;
    }

    private static void drawResize(GuiGraphicsExtractor g, ChatGeometry.Rect r, int mx, int my) {
        // During an edge drag on this window the drag's edge is kept, so the handle stays lit even
        // when the pointer strays off the edge.
        int edge = drag != null && drag.edge != 0 && drag.window != null
                && ChatGeometry.bounds(drag.window, sw, sh, inputLeft, inputInset).equals(r)
                ? drag.edge : resizeEdge(r, mx, my);
        if (edge == 0) return;
        r = ChatGeometry.body(r);
        // A corner needs one horizontal and one vertical bit; right+top and left+bottom are the
        // mirrored diagonal.
        boolean corner = (edge & (1 | 2)) != 0 && (edge & (4 | 8)) != 0;
        boolean mirrored = edge == (2 | 4) || edge == (1 | 8);
        g.requestCursor(corner ? mirrored ? DIAGONAL_NE : DIAGONAL_NW :
                (edge & (1 | 2)) != 0 ? CursorTypes.RESIZE_EW : CursorTypes.RESIZE_NS);
        int x = (int) r.x(), y = (int) r.y(), right = (int) (r.x() + r.w()),
                bottom = (int) (r.y() + r.h()), color = accent();
        if ((edge & 1) != 0) g.fill(x, y, x + 1, bottom, color);
        if ((edge & 2) != 0) g.fill(right - 1, y, right, bottom, color);
        if ((edge & 4) != 0) g.fill(x, y, right, y + 1, color);
        if ((edge & 8) != 0) g.fill(x, bottom - 1, right, bottom, color);
        if (corner) {
            // Draws a 7 × 7 grip of a diagonal with short arms at both ends, flipped horizontally
            // for mirrored corners.
            int ox = (edge & 1) != 0 ? x + 2 : right - 9;
            int oy = (edge & 4) != 0 ? y + 2 : bottom - 9;
            for (int row = 0; row < 7; row++) for (int col = 0; col < 7; col++)
                if (row == col || row == 0 && col < 4 || col == 0 && row < 4
                        || row == 6 && col > 2 || col == 6 && row > 2)
                    g.fill(ox + (mirrored ? 6 - col : col), oy + row,
                            ox + (mirrored ? 6 - col : col) + 1, oy + row + 1, color);
        }
    }

    /**
     * Drawn in a later stratum so the menu lies over the chat, fading in over 150 ms when menu
     * animations are on; the opacity push must be matched by the pop at the end.
     */
    private static void drawMenu(GuiGraphicsExtractor g, Font font, int mx, int my) {
        boolean messageMenu = menu.message != null;
        var actions = ChatContextActions.actions(messageMenu);
        g.nextStratum();
        float alpha = MenuEffects.animated()
                ? (float) ease(Math.min(1, (System.nanoTime() - menu.opened) / 150_000_000.0)) : 1;
        float previous = UiOpacity.push(g, alpha);
        ChatPopup.panel(g, menu.x, menu.y, 174, ChatContextActions.height(messageMenu));
        if (messageMenu) {
            // In the message menu a divider is drawn just above row 3.
            int divider = menu.y + ChatContextActions.rowY(true, 3) - 4;
            g.fill(menu.x + 10, divider, menu.x + 164, divider + 1, 0xFF4B365F);
        }
        for (int i = 0; i < actions.size(); i++) {
            int rowY = menu.y + ChatContextActions.rowY(messageMenu, i);
            // Highlights the action row under the pointer.
            if (ChatMessageArea.contains(new ChatGeometry.Rect(menu.x + 3, rowY, 168, 21), mx, my))
                g.fill(menu.x + 3, rowY, menu.x + 171, rowY + 21, 0x906B3C96);
            drawActionIcon(g, actions.get(i), menu.x + 10, rowY + 6);
            PixelStyle.text(g, actions.get(i).label, menu.x + 28, rowY + 7, accent());
        }
        UiOpacity.pop(g, previous);
    }

    /**
     * Draws each action's icon from filled pixels; the last branch draws a cross, and RULE adds a
     * short bar at its lower right.
     */
    private static void drawActionIcon(GuiGraphicsExtractor g, ChatContextActions.Action action, int x, int y) {
        if (action == ChatContextActions.Action.COPY) {
            g.fill(x + 2, y, x + 9, y + 10, 0xFFF8F3FF); g.fill(x + 3, y + 2, x + 8, y + 3, 0xEF201A29);
            g.fill(x + 3, y + 5, x + 8, y + 6, 0xEF201A29); g.fill(x, y + 2, x + 1, y + 12, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.SEARCH) {
            g.fill(x, y, x + 7, y + 1, 0xFFF8F3FF); g.fill(x, y + 1, x + 1, y + 7, 0xFFF8F3FF);
            g.fill(x + 6, y + 1, x + 7, y + 7, 0xFFF8F3FF); g.fill(x, y + 6, x + 7, y + 7, 0xFFF8F3FF);
            for (int i = 0; i < 4; i++) g.fill(x + 6 + i, y + 6 + i, x + 8 + i, y + 8 + i, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.EDIT) {
            for (int i = 0; i < 7; i++) g.fill(x + i, y + 8 - i, x + i + 3, y + 10 - i, 0xFFF8F3FF);
        } else if (action == ChatContextActions.Action.NEW_WINDOW) {
            g.fill(x, y, x + 11, y + 10, 0xFFF8F3FF); g.fill(x + 1, y + 3, x + 10, y + 9, 0xEF201A29);
        } else {
            g.fill(x + 4, y, x + 6, y + 10, 0xFFF8F3FF); g.fill(x, y + 4, x + 10, y + 6, 0xFFF8F3FF);
            if (action == ChatContextActions.Action.RULE) g.fill(x + 8, y + 9, x + 12, y + 10, 0xFFF8F3FF);
        }
    }

    /**
     * A message menu is placed beside the message's visible rows when they are on screen,
     * otherwise fitted around the pointer; opening it cancels any drag.
     */
    private static void showMenu(ChatLayout.Window window, ChatLayout.Tab tab, double x, double y, GuiMessage message) {
        View view = views.get(window.id);
        ChatGeometry.Rect bubble = message != null && view != null ? ChatMessageArea.span(view.rows, message) : null;
        ChatGeometry.Rect placed = bubble == null ? ChatContextActions.fit((int) x, (int) y, sw, sh, message != null)
                : ChatContextActions.besideMessage(bubble, (int) x, (int) y, sw, sh);
        menu = new Menu(window, tab, (int) placed.x(), (int) placed.y(), message, System.nanoTime());
        drag = null;
        UiSounds.click();
    }

    public static List<GuiMessage> messages(ChatLayout.Window window) {
        return messages(window, window.selected());
    }

    /**
     * Filters the last rendered history with the same routing render uses; a window or tab no
     * longer in the current layout yields an empty list.
     */
    public static List<GuiMessage> messages(ChatLayout.Window window, ChatLayout.Tab tab) {
        if (!layout().windows.contains(window) || !window.tabs.contains(tab)) return List.of();
        syncFriends();
        return history.stream().filter(message -> layout().route(tab,
                message.content().getString(), own(message), info(message)).visible()).toList();
    }

    /**
     * Returns up to 64 newest message texts, limited to those whose sender info is still tracked.
     */
    public static List<String> recentText() {
        var result = new ArrayList<String>();
        var newest = sourceOrder.descendingIterator();
        while (newest.hasNext() && result.size() < 64) result.add(newest.next().content().getString());
        return result;
    }

    /**
     * Returns the newest tracked message the suggestion matches, or an empty component.
     */
    public static Component recentPreview(ChatSuggestions.Suggestion suggestion) {
        var newest = sourceOrder.descendingIterator();
        while (newest.hasNext()) {
            Component text = newest.next().content();
            if (suggestion.matches(text.getString())) return text;
        }
        return Component.empty();
    }

    /**
     * Switches and saves the active tab if needed; the scroll happens in the next focused render.
     */
    public static void focusMessage(ChatLayout.Window window, ChatLayout.Tab tab, GuiMessage message) {
        if (!layout().windows.contains(window) || !window.tabs.contains(tab)) return;
        if (!tab.id.equals(window.active)) { window.active = tab.id; saved(); }
        pendingFocus = new SearchFocus(window.id, message);
    }

    /**
     * Scans the newest-drawn hits first; left of the text start a tag with text yields a tooltip
     * style, otherwise the pointer x is converted to unscaled text units and probed at y 4,
     * mid-glyph.
     */
    public static Style styleAt(double x, double y) {
        if (!pointerInside(x, y)) return null;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (!ChatMessageArea.contains(hit.bounds, x, y)) continue;
            if (x < hit.textX && hit.tag != null && hit.tag.text() != null)
                return Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(hit.tag.text()));
            Style[] found = {null};
            GuiTextRenderState state = new GuiTextRenderState(Minecraft.getInstance().font, hit.text,
                    new Matrix3x2f(), 0, 0, -1, 0, true, true, null);
            ActiveTextCollector.findElementUnderCursor(state, (float) ((x - hit.textX) / hit.scale), 4,
                    style -> found[0] = style);
            return found[0];
        }
        return null;
    }

    /**
     * Checks windows topmost first and stops at the first window containing the point, so a window
     * underneath cannot claim a resize.
     */
    public static boolean resizingAt(double x, double y) {
        if (!custom() || !pointerInside(x, y)) return false;
        for (var window : layout().windows.reversed()) {
            View view = views.get(window.id);
            if (!window.show || view == null) continue;
            if (resizeEdge(view.rect, x, y) != 0) return true;
            if (view.rect.contains(x, y)) return false;
        }
        return false;
    }

    public static boolean click(Screen parent, double x, double y, int button) {
        if (!replaces() || PixoClient.hideHudForDebug() || !pointerInside(x, y)) return false;
        // Left-clicking the queued-messages notice releases one delayed message.
        if (button == 0 && y >= sh - 30 && y < sh - 16 && x < 184
                && Minecraft.getInstance().gui.chatListener().queueSize() > 0) {
            Minecraft.getInstance().gui.chatListener().acceptNextDelayedMessage();
            return true;
        }
        // Any click closes an open menu; only a left click inside it runs an action, and every
        // click is consumed.
        if (menu != null) {
            Menu current = menu;
            menu = null;
            if (button != 0 || !ChatMessageArea.contains(new ChatGeometry.Rect(current.x, current.y, 174, ChatContextActions.height(current.message != null)), x, y)) return true;
            var action = ChatContextActions.at(current.message != null, y - current.y);
            if (action == null) return true;
            Minecraft mc = Minecraft.getInstance();
            switch (action) {
                case COPY -> mc.keyboardHandler.setClipboard(current.message.content().getString());
                case FROM_MESSAGE -> mc.gui.setScreen(new ChatTabWizard(parent, current.window, current.message.content().getString()));
                case RULE -> mc.gui.setScreen(ChatSettingsScreen.ruleFromMessage(parent, current.window, current.tab, current.message.content().getString()));
                case SEARCH -> mc.gui.setScreen(new ChatSearchScreen(parent, current.window, current.tab));
                case EDIT -> mc.gui.setScreen(ChatSettingsScreen.editTab(parent, current.window, current.tab));
                case NEW_TAB -> mc.gui.setScreen(new ChatTabWizard(parent, current.window, ""));
                case NEW_WINDOW -> mc.gui.setScreen(new ChatTabWizard(parent, current.window, "", true));
                default -> {}
            }
            UiSounds.click();
            return true;
        }
        // A right click on a row, or a left click on its dots, opens the message menu.
        if (PixoClient.bool("chat", "message_menu")) for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (ChatMessageArea.contains(hit.bounds, x, y)) {
                View view = views.get(hit.window.id);
                ChatGeometry.Rect span = view == null ? null : ChatMessageArea.span(view.rows, hit.source);
                if (button == 1 || button == 0 && span != null && ChatMessageArea.contains(ChatMessageArea.dots(span), x, y)) {
                    showMenu(hit.window, hit.tab, x, y, hit.source);
                    return true;
                }
            }
        }
        // Windows are tested from last to first, matching top-down stacking.
        for (int i = layout().windows.size() - 1; i >= 0; i--) {
            var window = layout().windows.get(i);
            View view = views.get(window.id);
            if (!window.show || view == null) continue;
            ChatGeometry.Rect r = view.rect;
            int edge = resizeEdge(r, x, y);
            if (!r.contains(x, y) && edge == 0) continue;
            activeWindow = window.id;
            // Right click opens a tab menu on a tab, otherwise the window menu, except on resize
            // edges and the rightmost 12 px column.
            if (button == 1) {
                for (TabHit hit : tabs)
                    if (hit.window == window && hit.rect.contains(x, y)) {
                        showMenu(window, hit.tab, x, y, null); return true;
                    }
                if (resizeEdge(r, x, y) == 0 && x < r.x() + r.w() - 12) showMenu(window, window.selected(), x, y, null);
                return true;
            }
            // Middle click closes the tab under the pointer and is otherwise not consumed.
            if (button == 2) {
                for (TabHit hit : tabs)
                    if (hit.window == window && hit.rect.contains(x, y)) { closeTab(window, hit.tab); return true; }
                return false;
            }
            if (button != 0) return false;
            // The rightmost 24 px of the header hold the controls: the last 12 open the window
            // menu, the rest open the new-tab wizard.
            if (edge == 0 && y >= r.y() && y < r.y() + 12 && x >= r.x() + r.w() - 24) {
                UiSounds.click();
                if (x >= r.x() + r.w() - 12) showMenu(window, window.selected(), x, y, null);
                else Minecraft.getInstance().gui.setScreen(new ChatTabWizard(parent, window, ""));
                return true;
            }
            // The drag starts before the tab check so a pressed tab can later be dragged out of
            // its window.
            drag = new Drag(window, r, x, y);
            for (TabHit hit : tabs)
                if (edge == 0 && hit.window == window && hit.rect.contains(x, y)) {
                    UiSounds.tab();
                    window.active = hit.tab.id; drag.tab = hit.tab; saved(); return true;
                }
            if (edge != 0) { drag.edge = edge; return true; }
            // A press in the scrollbar column of an overflowing view jumps the scroll and starts a
            // scrollbar drag.
            if (x >= r.x() + r.w() - 11 && x < r.x() + r.w() - 4 && view.lines.size() > view.capacity) {
                drag.bar = true;
                scrollbar(view, y);
            }
            return true;
        }
        return false;
    }

    public static void closeTab(ChatLayout.Window window, ChatLayout.Tab tab) {
        if (!layout().closeTab(window, tab)) return;
        UiSounds.click(); saved();
    }

    public static void openFilters(Screen parent, ChatLayout.Window window, ChatLayout.Tab tab) {
        Minecraft.getInstance().gui.setScreen(ChatSettingsScreen.filters(parent, window, tab));
    }

    /**
     * Leaving the viewport cancels the gesture; moves under 4 px are absorbed so clicks do not
     * nudge windows.
     */
    public static boolean drag(double x, double y) {
        if (!pointerInside(x, y)) {
            boolean active = drag != null;
            unfocus();
            return active;
        }
        if (drag == null) return false;
        Drag d = drag;
        double dx = x - d.x, dy = y - d.y;
        if (!d.moved && Math.hypot(dx, dy) < 4) return true;
        d.moved = true;
        if (d.bar) {
            scrollbar(views.get(d.window.id), y);
            return true;
        }
        // A tab drag in a multi-tab window detaches only after moving at least 14 px vertically or
        // 40 px horizontally; afterwards d.window is the detached window while d.start keeps the
        // old rect.
        if (d.tab != null && d.window.tabs.size() > 1) {
            if (Math.abs(dy) < 14 && dx < 40 && dx > -40) return true;
            d.window = layout().detach(d.window, d.tab);
        }
        // Edge drags resize from the start rect; other drags offset it.
        ChatGeometry.Rect r = d.edge != 0 ? ChatGeometry.resize(d.start, d.edge, dx, dy, sw, sh)
                : new ChatGeometry.Rect(d.start.x() + dx, d.start.y() + dy, d.start.w(), d.start.h());
        guides = null;
        // Moves snap to other visible windows unless Alt is held; resizes never snap.
        if (d.edge == 0 && PixoClient.bool("chat", "snap") && !Minecraft.getInstance().hasAltDown()) {
            var others = layout().windows.stream().filter(w -> w != d.window && w.show)
                    .map(w -> ChatGeometry.bounds(w, sw, sh, inputLeft, inputInset)).toList();
            guides = ChatGeometry.snap(r, others, sw, sh, inputLeft, inputInset);
            r = guides.rect();
        }
        // Writes the new rect back into the window's layout settings each drag step.
        ChatGeometry.store(d.window, r, sw, sh, inputLeft, inputInset);
        return true;
    }

    /**
     * A moved gesture docks a dragged tab when released over another window's 12 px header, then
     * saves; an unmoved plain click applies the style under the pointer.
     */
    public static boolean release(double x, double y, Consumer<Style> action) {
        if (!pointerInside(x, y)) {
            boolean active = drag != null;
            unfocus();
            return active;
        }
        if (drag == null) return false;
        Drag d = drag;
        drag = null;
        guides = null;
        if (d.moved) {
            // Iterates a copy because docking may change the window list.
            if (d.tab != null) for (var target : List.copyOf(layout().windows)) {
                if (target != d.window && target.show) {
                    ChatGeometry.Rect tabBar = ChatGeometry.bounds(target, sw, sh, inputLeft, inputInset);
                    if (new ChatGeometry.Rect(tabBar.x(), tabBar.y(), tabBar.w(), 12).contains(x, y)) {
                        layout().dock(d.window, target, d.tab);
                        UiSounds.drop();
                        break;
                    }
                }
            }
            saved();
        } else if (d.tab == null && d.edge == 0 && !d.bar) {
            Style style = styleAt(x, y);
            if (style != null) action.accept(style);
        }
        return true;
    }

    /**
     * Maps pointer y to scroll with the thumb centred on the pointer; the top of the track means
     * the oldest lines, so the fraction is inverted.
     */
    private static void scrollbar(View view, double y) {
        double top = view.rect.y() + 12 + 5, height = view.rect.h() - 12 - 10;
        double thumb = Math.max(12, height * view.capacity / view.lines.size());
        view.target = (1 - ChatLayout.clamp((y - top - thumb / 2) / Math.max(1, height - thumb), 0, 1))
                * Math.max(0, view.lines.size() - view.capacity);
        view.scroll = view.target;
    }

    /**
     * Over a multi-tab header the wheel cycles tabs, with positive delta going to the previous
     * tab; elsewhere it scrolls 3 lines per step, or 1 with Shift.
     */
    public static boolean scroll(double x, double y, double delta) {
        dismissMenu();
        if (!replaces() || delta == 0 || !pointerInside(x, y)) return false;
        for (var w : layout().windows.reversed()) {
            View view = views.get(w.id);
            if (view != null && w.show && view.rect.contains(x, y)) {
                activeWindow = w.id;
                if (y < view.rect.y() + 12 && w.tabs.size() > 1) {
                    int next = Math.floorMod(w.tabs.indexOf(w.selected()) + (delta > 0 ? -1 : 1), w.tabs.size());
                    w.active = w.tabs.get(next).id;
                    saved();
                } else view.target = ChatLayout.clamp(view.target + delta
                        * (Minecraft.getInstance().hasShiftDown() ? 1 : 3),
                        0, Math.max(0, view.lines.size() - view.capacity));
                return true;
            }
        }
        return false;
    }

    /**
     * Each page moves capacity - 1 lines so one line stays visible across pages: capacity 10 moves
     * 9.
     */
    public static void page(int pages) {
        dismissMenu();
        View view = views.getOrDefault(activeWindow, views.values().stream().findFirst().orElse(null));
        if (view != null) view.target = ChatLayout.clamp(view.target + pages * (view.capacity - 1),
                0, Math.max(0, view.lines.size() - view.capacity));
    }

    /**
     * Reports whether a menu was open before closing it.
     */
    public static boolean dismissMenu() {
        boolean hadMenu = menu != null;
        menu = null;
        return hadMenu;
    }

    /** True only while the game window is active, hovered, and the point lies inside the viewport. */
    private static boolean pointerInside(double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        return ChatGeometry.insideViewport(x, y, sw, sh) && mc.isWindowActive()
                && SdlInput.hovered(mc.getWindow().handle());
    }

    /**
     * Cancels any gesture, open menu and snap guides.
     */
    public static void unfocus() {
        boolean moved = drag != null && drag.moved;
        drag = null; menu = null; guides = null;
        // A drag that already moved a window is still saved when focus is lost mid-gesture.
        if (moved) saved();
    }

    private ChatSystem() {}
}
