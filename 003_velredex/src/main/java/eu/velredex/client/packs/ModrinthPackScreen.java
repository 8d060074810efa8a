/*
 * Lists resource packs from a Modrinth search for the current game string, pages them with buttons
 * that assume eight per page, and installs the chosen one into the given directory. Typing
 * schedules a search 300 ms later through the periodic method_25393 check, while Enter, the search
 * buttons, sort, resolution and paging search at once. Each search, query change or close bumps a
 * generation counter, and replies stamped with an older generation are dropped, so only the latest
 * request updates rows, total and status. Async completions are re-posted through execute instead
 * of changing fields on the completing thread.
 */
package eu.velredex.client.packs;

import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelScrollbar;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Modrinth texture-pack browser with delayed searching and single-pack installation. */
public final class ModrinthPackScreen extends class_437 {

    private final Runnable back;
    private final Path directory;
    private String query = "";
    private String status = "";
    private String selected = "";
    private int sortIndex;
    private int resolutionIndex;
    private static final String[] SORTS = {"relevance","downloads","updated","newest"};
    private static final String[] RESOLUTIONS = {"","16x","32x","64x","128x"};
    /**
     * page is zero-based; total is the overall match count from the last reply; generation stamps
     * each search.
     */
    private int page, total, generation, scroll;
    private boolean searching, installing;
    private List<ModrinthPacks.Pack> rows = List.of();
    /**
     * Ids installed while this screen object lives; a new screen starts with an empty set.
     */
    private final Set<String> installed = new HashSet<>();
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    /**
     * System.nanoTime deadline for the delayed search, meaningful only while pendingSearch is
     * true.
     */
    private long searchDue;
    private boolean pendingSearch;
    private class_342 search; private PixelButton download;
    private PixelIconButton previous; private PixelIconButton next;
    /**
     * Recomputed in init; visible is how many 32-pixel rows fit.
     */
    private int left, top, rowWidth, visible;

    public ModrinthPackScreen(Path directory, Runnable back) {
        super(class_2561.method_43470("Modrinth resource packs"));
        this.directory = directory; this.back = back;
    }

    /**
     * Game string passed to search and install and shown in status text.
     */
    private String game() { return class_155.method_16673().comp_4025(); }

    @Override protected void method_25426() {
        // The tabs share at most 244 pixels: on a 400-wide screen each is 120 wide, starting at x
        // 78 and x 202.
        int tabsW = Math.min(244, this.field_22789 - 16);
        method_37063(new PixelButton((field_22789 - tabsW) / 2, 6, (tabsW - 4) / 2, 20, "Resource packs", false, this::method_25419));
        method_37063(new PixelButton((field_22789 - tabsW) / 2 + (tabsW + 4) / 2, 6, (tabsW - 4) / 2, 20, "Modrinth", true, () -> {}));
        // The list is centred and at most 360 wide while margins stay at least 8; at height 240,
        // (240 - 86 - 64) / 32 gives 2 visible rows.
        left = Math.max(8, (field_22789 - 360) / 2); rowWidth = field_22789 - left * 2; top = 86; visible = Math.max(1, (field_22790 - top - 64) / 32);
        search = method_37063(new class_342(field_22793, left, 34, Math.max(50, rowWidth - 52), 20, class_2561.method_43470("Search Modrinth")));
        search.method_1880(120); search.method_1852(query); search.method_47404(class_2561.method_43470("Search texture packs..."));
        search.method_1863(this::queryChanged);
        method_37063(new PixelIconButton(left + rowWidth - 46, 34, 20, 20, "Search Modrinth", PixelIconButton.Icon.SEARCH, this::searchNow));
        // Clearing searches at once instead of waiting for the delay, then gives focus back to the
        // field.
        method_37063(new PixelIconButton(left + rowWidth - 22, 34, 20, 20, "Clear search", PixelIconButton.Icon.CLEAR, () -> { search.method_1852(""); searchNow(); search.method_25365(true); method_25395(search); }));
        // The label is fixed when the button is built, so method_41843 follows load; because load
        // has already set searching, the check at the end of this method skips a second search if
        // it runs again.
        method_37063(new PixelButton(left, 59, rowWidth / 2 - 2, 20, "Sort: " + SORTS[sortIndex], false, () -> { sortIndex = (sortIndex + 1) % SORTS.length; query = search.method_1882(); scroll = 0; page = 0; load(); method_41843(); }));
        // Index 0 is the empty filter, shown as All.
        method_37063(new PixelButton(left + rowWidth / 2 + 2, 59, rowWidth / 2 - 2, 20, "Resolution: " + (resolutionIndex == 0 ? "All" : RESOLUTIONS[resolutionIndex]), false, () -> { resolutionIndex = (resolutionIndex + 1) % RESOLUTIONS.length; query = search.method_1882(); scroll = 0; page = 0; load(); method_41843(); }));
        download = method_37063(new PixelButton(left, field_22790 - 28, Math.max(70, rowWidth / 2 - 2), 20, "Install", true, this::install).icon("import"));
        method_37063(new PixelButton(left + rowWidth / 2 + 2, field_22790 - 28, Math.max(70, rowWidth / 2 - 2), 20, "Back", false, this::method_25419).icon(null));
        previous = method_37063(new PixelIconButton(left, field_22790 - 54, 24, 20, "Previous page", PixelIconButton.Icon.PREVIOUS, () -> { page--; scroll = 0; load(); }));
        next = method_37063(new PixelIconButton(left + rowWidth - 24, field_22790 - 54, 24, 20, "Next page", PixelIconButton.Icon.NEXT, () -> { page++; scroll = 0; load(); }));
        // Re-running init keeps the rows already held; it only searches when there are none and no
        // search is running or scheduled.
        if (rows.isEmpty() && !searching && !pendingSearch) load(); update();
    }

    /**
     * Completions can arrive before init has created the buttons.
     */
    private void update() {
        if (download == null) return;
        download.field_22763 = !installing && !selected.isEmpty() && !installed.contains(selected);
        download.method_25355(class_2561.method_43470(installing ? "Installing..." : installed.contains(selected) ? "Installed" : "Install"));
        // Paging is blocked while a search runs or waits. With total 20, next is enabled on pages
        // 0 and 1 (8 and 16 are below 20) but not on page 2.
        previous.field_22763 = !searching && !pendingSearch && page > 0; next.field_22763 = !searching && !pendingSearch && (page + 1) * 8 < total;
    }

    private void queryChanged(String value) {
        if (query.equals(value)) return;
        // Bumping generation drops any reply still in flight; every keystroke pushes the deadline
        // 300 ms further, so the search fires only after typing pauses.
        query = value; scroll = 0; page = 0; generation++; searching = false; pendingSearch = true; searchDue = System.nanoTime() + 300_000_000L;
        selected = ""; status = "Searching..."; update();
    }

    private void searchNow() { query = search.method_1882(); scroll = 0; page = 0; load(); }

    /**
     * Fires the delayed search once its deadline has passed.
     */
    @Override public void method_25393() { if (pendingSearch && System.nanoTime() >= searchDue) load(); }

    private void load() {
        // Clearing pendingSearch first stops the check above from firing again; the captured
        // generation lets the callback detect that it has been superseded.
        pendingSearch = false; int current = ++generation; searching = true; selected = ""; status = "Searching Modrinth for " + game() + "..."; update();
        ModrinthPacks.search(query, game(), page, SORTS[sortIndex], RESOLUTIONS[resolutionIndex]).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            // A newer search, a query change or closing the screen has bumped generation, so this
            // reply is ignored.
            if (current != generation) return; searching = false;
            if (error != null) { status = message(error); rows = List.of(); total = 0; }
            else { rows = result.packs(); total = result.total(); status = total == 0 ? "No compatible resource packs found" : total + " packs for " + game(); }
            update();
        }));
    }

    /**
     * Walks to the innermost cause; a null message falls back to the generic text.
     */
    private static String message(Throwable error) { Throwable root = error; while (root.getCause() != null) root = root.getCause(); return Objects.toString(root.getMessage(), "Modrinth is unavailable. Try Search again."); }

    private void install() {
        // Looks up the selection in the current rows only; because a new search clears the
        // selection, a stale id finds nothing and the method returns.
        ModrinthPacks.Pack pack = rows.stream().filter(row -> row.id().equals(selected)).findFirst().orElse(null);
        // installing blocks a second concurrent install even apart from the disabled button.
        if (pack == null || installing) return; installing = true; status = "Downloading " + pack.title() + "..."; update();
        ModrinthPacks.install(pack, game(), directory).whenComplete((path, error) -> class_310.method_1551().execute(() -> {
            // Install completions carry no generation check, so a later search does not discard
            // them.
            installing = false; if (error == null) { installed.add(pack.id()); status = "Installed. Enable it in Resource packs."; } else status = message(error); update();
        }));
    }

    @Override public void method_25394(class_332 g, int mx, int my, float partial) {
        method_25420(g, mx, my, partial);
        // Scroll is re-clamped every frame because rows can shrink after a new search; 8 rows with
        // 2 visible allow scroll 0 to 6. The lambda lets scrollbar dragging write back to scroll.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - visible)); scrollbar.configure(left + rowWidth - 6, top, visible * 32 - 4, rows.size(), visible, scroll, value -> scroll = value);
        // Rows are 32 pixels apart but drawn 28 tall, leaving a 4-pixel gap.
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            ModrinthPacks.Pack pack = rows.get(i); int y = top + (i - scroll) * 32; boolean chosen = selected.equals(pack.id());
            UiTheme.button(g, left, y, rowWidth - 12, 28, chosen, mx >= left && mx < left + rowWidth - 12 && my >= y && my < y + 28, true);
            PackIcons.draw(g, pack, left + 3, y + 2);
            PixelStyle.text(g, TextCache.trim(field_22793, pack.title(), rowWidth - 54), left + 36, y + 5, PixelStyle.WHITE);
            PixelStyle.text(g, TextCache.trim(field_22793, pack.author() + " · " + pack.description(), rowWidth - 54), left + 36, y + 17, PixelStyle.MUTED);
        }
        PixelStyle.center(g, TextCache.trim(field_22793, status, Math.max(20, rowWidth - 110)), field_22789 / 2, field_22790 - 48, PixelStyle.GOLD);
        scrollbar.render(g, mx, my);
        // Widgets draw after the rows, and tooltips come last so they sit on top.
        super.method_25394(g, mx, my, partial); PixelIconButton.drawTooltips(g, method_25396(), mx, my, field_22789, field_22790);
    }

    @Override public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The scrollbar gets first claim on every click.
        if (scrollbar.click(event.comp_4798(), event.comp_4799(), event.method_74245())) return true;
        if (event.method_74245() == 0 && event.comp_4798() >= left && event.comp_4798() < left + rowWidth - 12 && event.comp_4799() >= top && event.comp_4799() < top + visible * 32) {
            // A click 60 pixels below top maps to row scroll + 1 at offset 28, which falls in the
            // gap and selects nothing.
            int row = scroll + ((int) event.comp_4799() - top) / 32;
            if (row < rows.size() && ((int) event.comp_4799() - top) % 32 < 28) { selected = rows.get(row).id(); update(); return true; }
        }
        return super.method_25402(event, doubleClick);
    }

    @Override public boolean method_25403(class_11909 event, double dx, double dy) {
        return scrollbar.drag(event.comp_4799()) || super.method_25403(event, dx, dy);
    }

    @Override public boolean method_25406(class_11909 event) {
        scrollbar.release();
        return super.method_25406(event);
    }

    @Override public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Moves one row per event whatever the magnitude, up for positive values, with the same
        // clamp as rendering.
        if (x >= left && x < left + rowWidth && y >= top && y < top + visible * 32 && vertical != 0) { scroll = Math.clamp(scroll + (vertical > 0 ? -1 : 1), 0, Math.max(0, rows.size() - visible)); return true; }
        return super.method_25401(x, y, horizontal, vertical);
    }

    @Override public boolean method_25404(class_11908 event) {
        // 257 is the GLFW Enter key; Enter searches without waiting for the delay.
        if (event.comp_4795() == 257) { searchNow(); return true; }
        return super.method_25404(event);
    }

    /**
     * Bumping generation makes any in-flight search reply ignore itself, and any delayed search is
     * cancelled.
     */
    @Override public void method_25432() { generation++; pendingSearch = false; searching = false; scrollbar.release(); }
    /**
     * The Resource packs tab and Back both end here, handing control to the caller's action.
     */
    @Override public void method_25419() { back.run(); }
}
