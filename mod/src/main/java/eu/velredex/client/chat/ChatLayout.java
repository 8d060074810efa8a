/*
 * Holds the saved chat layout as windows that contain tabs, which in turn contain filters. It
 * decides whether each incoming line is shown in a tab, and it repairs loaded state. route runs a
 * tab's filters through Filter.matches and falls back to showing the whole chat. For the main tab
 * it also checks every other tab's filters, so a line that another tab catches is hidden unless
 * one of those filters sets keepInMain. addTab, detach, dock and closeTab edit the shared windows
 * list and keep each window's active id pointing at one of its own tabs. normalize drops nulls,
 * caps counts, makes ids unique, clamps geometry and leaves exactly one main tab.
 */
package eu.velredex.client.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Saved mutable chat layout state: windows, their tabs and each tab's filters. */
public final class ChatLayout {
    /**
     * Hard caps: addTab and dock check MAX_TABS, detach checks MAX_WINDOWS, and normalize and
     * normalizeFilters cut lists down to all three.
     */
    public static final int MAX_WINDOWS = 16, MAX_TABS = 32, MAX_FILTERS = 32;

    public static final class Window {
        /**
         * active holds the id of the selected tab, and the constructor points it at the single
         * default tab.
         */
        public String id = UUID.randomUUID().toString(), name = "Main Chat", active;
        /**
         * normalize clamps x and y into 0..1, width into .15..1 and height into .12..1.
         */
        public double x = 0, y = 1, width = 0.45, height = 0.38;
        public int background = 120, rounded = 0;
        public boolean show = true;
        public boolean inputAlignedLeft;
        public boolean inputAlignedBottom;
        public List<Tab> tabs = new ArrayList<>(List.of(new Tab()));
        public Window() { active = tabs.getFirst().id; }
        /**
         * Falls back to the first tab when active names no tab here, and throws
         * NoSuchElementException if tabs is empty.
         */
        public Tab selected() { return tabs.stream().filter(t -> t.id.equals(active)).findFirst().orElse(tabs.getFirst()); }
    }
    public static final class Tab {
        public String id = UUID.randomUUID().toString(), name = "Main Chat";
        /**
         * Defaults to true; addTab clears it, and normalize keeps it only on the first main tab it
         * meets.
         */
        public boolean main = true;
        public List<Filter> filters = new ArrayList<>();
    }
    /**
     * A null sender means no known player sent the line; selfName is used only for mention
     * matching.
     */
    public record MessageInfo(UUID sender, boolean friend, boolean server, String selfName) {
        /**
         * UNKNOWN has a null sender, is not a friend or server line, and has an empty selfName, so
         * the Players, Friends and Server sources all reject it and mentions never fire.
         */
        public static final MessageInfo UNKNOWN = new MessageInfo(null, false, false);
        public MessageInfo(UUID sender, boolean friend, boolean server) { this(sender, friend, server, ""); }
    }
    public static final class Filter {
        public String source = "All", player = "";
        public List<String> players = new ArrayList<>();
        public List<String> prefixes = new ArrayList<>(), exclusions = new ArrayList<>();
        public String name = "New filter", contains = "", excludes = "", color = "#FBAA00", sound = "Note Pling";
        public boolean enabled = true, caseSensitive, wholeMessage, startsWith, ignoreOwn = true;
        public boolean keepWholeChat, keepInMain, colorBackground, playSound, alsoMentions, alsoFriends;

        public boolean matches(String line, boolean own) { return matches(line, own, MessageInfo.UNKNOWN); }

        /**
         * Checks run in a fixed order: disabled filters and own lines with ignoreOwn set are
         * rejected first, then exclusions, then the mention and friend shortcuts, which skip the
         * source, player, prefix and contains checks. For example, with alsoMentions set, selfName
         * "Steve" and contains "trade", the line "hi steve" still matches.
         */
        public boolean matches(String line, boolean own, MessageInfo sender) {
            if (!enabled || ignoreOwn && own) return false;
            // ROOT lower-casing keeps case folding independent of the default locale.
            String raw = caseSensitive ? line : line.toLowerCase(Locale.ROOT), q = caseSensitive ? contains : contains.toLowerCase(Locale.ROOT);
            String ex = caseSensitive ? excludes : excludes.toLowerCase(Locale.ROOT);
            // Exclusions are checked before the shortcuts, so an excluded line cannot be let
            // through by a mention or a friend.
            if (!ex.isEmpty() && raw.contains(ex) || exclusions.stream().anyMatch(v -> !v.isEmpty() && raw.contains(caseSensitive ? v : v.toLowerCase(Locale.ROOT)))) return false;
            // The mention test is always case-insensitive, whatever caseSensitive says, and it
            // tests the original line rather than raw.
            boolean mention = alsoMentions && sender.selfName != null && !sender.selfName.isEmpty()
                    && line.toLowerCase(Locale.ROOT).contains(sender.selfName.toLowerCase(Locale.ROOT));
            if (mention || alsoFriends && sender.friend && sender.sender != null) return true;
            // All puts no limit on the source; Players needs a sender, Friends needs a friend with
            // a sender, and Server needs the server flag.
            if (source.equals("Players") && sender.sender == null || source.equals("Friends") && (!sender.friend || sender.sender == null) || source.equals("Server") && !sender.server) return false;
            if (!player.isEmpty() && (sender.sender == null || !player.equals(sender.sender.toString()))) return false;
            if (!players.isEmpty() && (sender.sender == null || !players.contains(sender.sender.toString()))) return false;
            // At least one prefix must start the line.
            if (!prefixes.isEmpty() && prefixes.stream().noneMatch(v -> raw.startsWith(caseSensitive ? v : v.toLowerCase(Locale.ROOT)))) return false;
            // wholeMessage takes precedence over startsWith, which takes precedence over a plain
            // substring test; an empty query passes.
            if (!q.isEmpty() && !(wholeMessage ? raw.equals(q) : startsWith ? raw.startsWith(q) : raw.contains(q))) return false;
            return ex.isEmpty() || !raw.contains(ex);
        }
    }
    /**
     * highlight is the filter that matched, or null when the line is shown only through the
     * whole-chat fallback.
     */
    public record Match(boolean visible, Filter highlight) {}

    public Match route(Tab tab, String line, boolean own) { return route(tab, line, own, MessageInfo.UNKNOWN); }
    public Match route(Tab tab, String line, boolean own, MessageInfo sender) {
        // The first matching filter in list order wins, so filter order decides which highlight is
        // used.
        Filter hit = tab.filters.stream().filter(f -> f.matches(line, own, sender)).findFirst().orElse(null);
        if (hit != null) return new Match(true, hit);
        // Unmatched lines are shown when the tab has no enabled filters, or when any enabled
        // filter sets keepWholeChat.
        boolean whole = tab.filters.stream().noneMatch(f -> f.enabled) || tab.filters.stream().anyMatch(f -> f.enabled && f.keepWholeChat);
        if (!whole) return new Match(false, null);
        if (tab.main) {
            boolean duplicate = false, keepMain = false;
            // Scans every non-main tab in every window; a match on any filter marks the line as
            // duplicated, and one keepInMain among the matching filters is enough to keep it.
            for (Window w : windows) for (Tab t : w.tabs) if (t != tab && !t.main) for (Filter f : t.filters) if (f.matches(line, own, sender)) {
                duplicate = true; keepMain |= f.keepInMain;
            }
            // For example, a line caught by another tab's filter with keepInMain false is hidden
            // from the main tab; if any matching filter has keepInMain true, it stays visible.
            if (duplicate && !keepMain) return new Match(false, null);
        }
        return new Match(true, null);
    }
    /**
     * Starts with one default window, which holds one main tab.
     */
    public List<Window> windows = new ArrayList<>(List.of(new Window()));
    public int coordinates;

    /**
     * Returns null when the window is full. The name counts tabs across all windows plus one, so
     * windows with 1 and 2 tabs give "Tab 4". The new tab becomes selected.
     */
    public Tab addTab(Window w) { if (w.tabs.size() >= MAX_TABS) return null; var t = new Tab(); t.main = false; t.name = "Tab " + (windows.stream().mapToInt(v -> v.tabs.size()).sum() + 1); w.tabs.add(t); w.active = t.id; return t; }
    /**
     * Returns from unchanged when tab is its only tab or the window cap is reached. The new window
     * copies size and styling from from but keeps the default position.
     */
    public Window detach(Window from, Tab tab) {
        if (from.tabs.size() == 1 || windows.size() >= MAX_WINDOWS) return from;
        Window w = new Window(); w.name = tab.name; w.tabs.clear(); w.tabs.add(tab); w.active = tab.id;
        w.width = from.width; w.height = from.height; w.background = from.background; w.rounded = from.rounded; from.tabs.remove(tab); from.active = from.tabs.getFirst().id; windows.add(w); return w;
    }
    /**
     * Does nothing for the same window or a full target. A source window left empty is removed
     * from windows; otherwise its first tab is selected.
     */
    public void dock(Window from, Window to, Tab tab) {
        if (from == to || to.tabs.size() >= MAX_TABS) return;
        from.tabs.remove(tab); to.tabs.add(tab); to.active = tab.id; if (from.tabs.isEmpty()) windows.remove(from); else from.active = from.tabs.getFirst().id;
    }
    /**
     * Refuses to close the last tab of the last window. Closing the main tab moves the main flag
     * to the first tab of the first window.
     */
    public boolean closeTab(Window window, Tab tab) { if (!windows.contains(window) || !window.tabs.contains(tab) || windows.size() == 1 && window.tabs.size() == 1) return false; window.tabs.remove(tab); if (window.tabs.isEmpty()) windows.remove(window); else if (tab.id.equals(window.active)) window.active = window.tabs.getFirst().id; if (tab.main) windows.getFirst().tabs.getFirst().main = true; return true; }

    public void normalize() {
        if (windows == null) windows = new ArrayList<>();
        // Nulls are filtered out before the limit, so they do not count toward MAX_WINDOWS.
        windows = new ArrayList<>(windows.stream().filter(Objects::nonNull).limit(MAX_WINDOWS).toList());
        if (windows.isEmpty()) windows.add(new Window());
        // One id set covers both windows and tabs, so a tab cannot reuse a window's id.
        Set<String> ids = new HashSet<>(); boolean main = false;
        for (Window w : windows) {
            w.id = unique(w.id, ids); w.name = clean(w.name, "Chat", 48);
            w.x = clamp(w.x, 0, 1); w.y = clamp(w.y, 0, 1); w.width = clamp(w.width, .15, 1); w.height = clamp(w.height, .12, 1);
            w.background = (int) clamp(w.background, 0, 255); w.rounded = (int) clamp(w.rounded, 0, 16);
            if (w.tabs == null) w.tabs = new ArrayList<>();
            w.tabs = new ArrayList<>(w.tabs.stream().filter(Objects::nonNull).limit(MAX_TABS).toList());
            if (w.tabs.isEmpty()) w.tabs.add(new Tab());
            for (Tab t : w.tabs) {
                t.id = unique(t.id, ids); t.name = clean(t.name, "Tab", 48);
                // Only the first tab flagged main keeps the flag; later ones are cleared.
                if (t.main && !main) main = true; else t.main = false;
                normalizeFilters(t);
            }
            // Repairs an active id that no longer names a tab in this window.
            if (w.tabs.stream().noneMatch(t -> t.id.equals(w.active))) w.active = w.tabs.getFirst().id;
        }
        // When no tab was flagged main, the first window's first tab becomes main.
        if (!main) windows.getFirst().tabs.getFirst().main = true;
    }

    public static void normalizeFilters(Tab t) {
        if (t.filters == null) t.filters = new ArrayList<>();
        t.filters = new ArrayList<>(t.filters.stream().filter(Objects::nonNull).limit(MAX_FILTERS).toList());
        for (Filter f : t.filters) {
            // An unknown or null source becomes All.
            if (!List.of("All", "Players", "Friends", "Server").contains(f.source == null ? "" : f.source)) f.source = "All";
            // Valid UUIDs are rewritten in canonical form through a parse round-trip; anything
            // unparseable becomes empty.
            try { f.player = f.player == null || f.player.isEmpty() ? "" : UUID.fromString(f.player).toString(); } catch (IllegalArgumentException ignored) { f.player = ""; }
            // Keeps only parseable UUID strings in canonical form, with duplicates removed after
            // canonicalising.
            f.players = cleanList(f.players).stream().filter(v -> { try { UUID.fromString(v); return true; } catch (IllegalArgumentException e) { return false; } }).map(v -> UUID.fromString(v).toString()).distinct().toList();
            f.prefixes = cleanList(f.prefixes); f.exclusions = cleanList(f.exclusions); f.name = clean(f.name, "Filter", 48); f.contains = clean(f.contains, "", 512); f.excludes = clean(f.excludes, "", 512);
            // Colour must be # followed by exactly six hex digits; anything else falls back to the
            // default.
            if (f.color == null || !f.color.matches("#[0-9A-Fa-f]{6}")) f.color = "#FBAA00";
            if (!List.of("Note Pling", "Bell", "Experience", "Click").contains(f.sound == null ? "" : f.sound)) f.sound = "Note Pling";
        }
    }
    /**
     * Trims each entry, strips it with clean, cuts it to 128 characters, drops empty entries and
     * duplicates, and keeps at most 16.
     */
    private static List<String> cleanList(List<String> values) { return values == null ? new ArrayList<>() : new ArrayList<>(values.stream().filter(Objects::nonNull).map(v -> clean(v.trim(), "", 128)).filter(v -> !v.isEmpty()).distinct().limit(16).toList()); }
    /**
     * A null id, one longer than 64 characters, or one already seen is replaced by a fresh random
     * UUID, which is recorded too.
     */
    private static String unique(String id, Set<String> ids) { if (id == null || id.length() > 64 || !ids.add(id)) { id = UUID.randomUUID().toString(); ids.add(id); } return id; }
    /**
     * Removes control characters and the § formatting marker before truncating; null returns the
     * fallback.
     */
    private static String clean(String s, String fallback, int length) { if (s == null) return fallback; s = s.replaceAll("[\\p{Cntrl}§]", ""); return s.substring(0, Math.min(length, s.length())); }
    /**
     * Non-finite input such as NaN or an infinity returns min.
     */
    public static double clamp(double value, double min, double max) { return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min; }
}
