/*
 * Shows a paged browser of Modrinth resource packs for the running game version and installs the
 * selected pack into a given directory. Searches and installs go through ModrinthPacks, whose
 * futures complete off the client thread. Each callback moves back onto the client thread with
 * Minecraft.execute before it touches screen state. A generation counter ties each search reply to
 * the request that started it, so typing, paging, sorting and closing all invalidate older
 * replies. init() lays out widgets and may start the first search, update() derives button states
 * from the flags, and extractRenderState() draws only the visible slice of the current page.
 */
package eu.velredex.client.packs;

import eu.velredex.client.packs.ModrinthPacks.Pack;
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

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ModrinthPackScreen extends Screen {
    /**
     * query mirrors the search box so a widget rebuild can restore it; selected holds a pack id,
     * with the empty string meaning nothing is selected.
     */
    private final Runnable back; private final Path directory; private String query = "", status = "", selected = "";
    private int sortIndex, resolutionIndex; private static final String[] SORTS = {"relevance", "downloads", "updated", "newest"};
    private static final String[] RESOLUTIONS = {"", "16x", "32x", "64x", "128x"};
    /**
     * generation is bumped by every search, by typing and by removed(); a search callback applies
     * its result only while its own number is still current. total is the server-side hit count,
     * not rows.size().
     */
    private int page, total, generation, scroll; private boolean searching, installing;
    private List<Pack> rows = List.of();
    private final Set<String> installed = new HashSet<>();
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    /**
     * searchDue is a System.nanoTime deadline and only matters while pendingSearch is set.
     */
    private long searchDue; private boolean pendingSearch;
    private EditBox search; private PixelButton download; private PixelIconButton previous,next;
    /**
     * Layout values computed in init(); visible is how many 32-pixel rows fit between the list top
     * and the bottom controls, never less than one.
     */
    private int left,top,rowWidth,visible;

    public ModrinthPackScreen(Path directory, Runnable back) {
        super(Component.literal("Modrinth resource packs")); this.directory = directory; this.back = back;
    }
    /**
     * Reads the friendly version string of the loaded minecraft container; orElseThrow throws if
     * no container with that id is present.
     */
    private String game() { return FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString(); }

    @Override protected void init() {
        // With width 300, tabs is 244, so each tab is 120 wide, the first at x 28 and the second
        // at 28 + 124 = 152, leaving a 4-pixel gap; the first tab leaves through onClose.
        int tabs = Math.min(244, width - 16); addRenderableWidget(new PixelButton((width - tabs) / 2, 6, (tabs - 4) / 2, 20, "Resource packs", false, this::onClose));
        addRenderableWidget(new PixelButton((width - tabs) / 2 + (tabs + 4) / 2, 6, (tabs - 4) / 2, 20, "Modrinth", true, () -> {}));
        // The list is centred, at most 360 wide and never closer than 8 to either edge; for height
        // 240, visible = (240 - 86 - 64) / 32 = 2.
        left = Math.max(8, (width - 360) / 2); rowWidth = width - left * 2; top = 86; visible = Math.max(1, (height - top - 64) / 32);
        search = addRenderableWidget(new EditBox(font, left, 34, Math.max(50, rowWidth - 52), 20, Component.literal("Search Modrinth")));
        // setValue runs before setResponder, so restoring the saved query on a rebuild does not
        // fire queryChanged and schedule a second search.
        search.setMaxLength(120); search.setValue(query); search.setHint(Component.literal("Search texture packs...")); search.setResponder(this::queryChanged);
        addRenderableWidget(new PixelIconButton(left + rowWidth - 46, 34, 20, 20, "Search Modrinth", PixelIconButton.Icon.SEARCH, this::searchNow));
        addRenderableWidget(new PixelIconButton(left + rowWidth - 22, 34, 20, 20, "Clear search", PixelIconButton.Icon.CLEAR, () -> {
            // Clearing fires queryChanged through the responder, which schedules a debounced
            // search, and searchNow then starts one at once, clearing that schedule.
            search.setValue(""); searchNow(); search.setFocused(true); setFocused(search);
        }));
        addRenderableWidget(new PixelButton(left, 59, rowWidth / 2 - 2, 20, "Sort: " + SORTS[sortIndex], false, () -> {
            // Cycles the sort, returns to the first page and reloads; rebuildWidgets re-runs init
            // so the label shows the new sort, and since searching is now set, init does not load
            // again.
            sortIndex = (sortIndex + 1) % SORTS.length; query = search.getValue(); scroll = 0; page = 0; load(); rebuildWidgets();
        }));
        addRenderableWidget(new PixelButton(left + rowWidth / 2 + 2, 59, rowWidth / 2 - 2, 20,
                "Resolution: " + (resolutionIndex == 0 ? "All" : RESOLUTIONS[resolutionIndex]), false, () -> {
            // Index 0 is the empty category, shown as All and sent without a category filter.
            resolutionIndex = (resolutionIndex + 1) % RESOLUTIONS.length; query = search.getValue(); scroll = 0; page = 0; load(); rebuildWidgets();
        }));
        download = addRenderableWidget(new PixelButton(left, height - 28, Math.max(70, rowWidth / 2 - 2), 20, "Install", true, this::install).icon("import"));
        addRenderableWidget(new PixelButton(left + rowWidth / 2 + 2, height - 28, Math.max(70, rowWidth / 2 - 2), 20, "Back", false, this::onClose).icon(null));
        // Paging reloads with the stored query rather than the box text; update() keeps these
        // buttons disabled while a search runs or is scheduled.
        previous = addRenderableWidget(new PixelIconButton(left, height - 54, 24, 20, "Previous page", PixelIconButton.Icon.PREVIOUS, () -> { page--; scroll = 0; load(); }));
        next = addRenderableWidget(new PixelIconButton(left + rowWidth - 24, height - 54, 24, 20, "Next page", PixelIconButton.Icon.NEXT, () -> { page++; scroll = 0; load(); }));
        // A rebuild keeps existing rows and any running or scheduled search, so only an open with
        // nothing shown or pending triggers a load.
        if (rows.isEmpty() && !searching && !pendingSearch) load();
        update();
    }

    private void update() {
        if (download == null) return;
        download.active = !installing && !selected.isEmpty() && !installed.contains(selected);
        download.setMessage(Component.literal(installing ? "Installing..." : installed.contains(selected) ? "Installed" : "Install"));
        // Pages hold eight packs: with total 20, next is active on pages 0 and 1 (8 < 20, 16 < 20)
        // but not on page 2 (24 < 20 is false).
        previous.active = !searching && !pendingSearch && page > 0; next.active = !searching && !pendingSearch && (page + 1) * 8 < total;
    }

    // Typing only schedules a search; tick() starts it once the 300 ms debounce has passed.
    private void queryChanged(String value) {
        if (query.equals(value)) return;
        // Bumping generation drops any reply still in flight, and pendingSearch keeps the page
        // buttons disabled until tick() starts the search.
        query = value; scroll = 0; page = 0; generation++; searching = false; pendingSearch = true; searchDue = System.nanoTime() + 300_000_000L; selected = ""; status = "Searching..."; update();
    }
    private void searchNow() { query = search.getValue(); scroll = 0; page = 0; load(); }
    /**
     * Called every client tick; load() clears pendingSearch, so each scheduled search starts only
     * once.
     */
    @Override public void tick() { if (pendingSearch && System.nanoTime() >= searchDue) load(); }

    private void load() {
        // Takes a fresh generation number for this request and clears the selection, since the
        // current rows are about to be replaced.
        pendingSearch = false; int request = ++generation; searching = true; selected = ""; status = "Searching Modrinth for " + game() + "..."; update();
        // RESOLUTIONS index 0 passes an empty category, which ModrinthPacks leaves out of the
        // filters.
        ModrinthPacks.search(query, game(), page, SORTS[sortIndex], RESOLUTIONS[resolutionIndex]).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Ignore results of searches that were superseded or cancelled.
            if (request != generation) return; searching = false;
            // On failure the list empties and the status shows the innermost cause's message.
            if (error != null) { status = message(error); rows = List.of(); total = 0; }
            else { rows = result.packs(); total = result.total(); status = total == 0 ? "No compatible resource packs found" : total + " packs for " + game(); }
            update();
        }));
    }
    /**
     * Unwraps to the innermost cause, because the async layer wraps failures in
     * CompletionException; if that cause has no message, a fixed hint is shown.
     */
    private static String message(Throwable error) { while (error.getCause() != null) error = error.getCause(); return Objects.toString(error.getMessage(), "Modrinth is unavailable. Try Search again."); }

    private void install() {
        // Looks the selection up in the current rows, so a selection cleared by a new search
        // installs nothing; a click while a download runs is ignored too.
        Pack pack = rows.stream().filter(candidate -> candidate.id().equals(selected)).findFirst().orElse(null); if (pack == null || installing) return;
        installing = true; status = "Downloading " + pack.title() + "..."; update();
        ModrinthPacks.install(pack, game(), directory).whenComplete((path, error) -> Minecraft.getInstance().execute(() -> {
            // The installed set lives only as long as this screen object, so update() marks as
            // Installed just the packs fetched through it.
            installing = false; if (error == null) { installed.add(pack.id()); status = "Installed. Enable it in Resource packs."; } else status = message(error); update();
        }));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float tick) {
        // Scroll is clamped every frame because rows can shrink beneath it: with 8 rows and 2
        // visible the range is 0 to 6, and an empty list pins it to 0.
        extractBackground(g, mx, my, tick); scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - visible));
        // The scrollbar sits in the 12-pixel strip right of the rows and writes back through the
        // callback when dragged.
        scrollbar.configure(left + rowWidth - 6, top, visible * 32 - 4, rows.size(), visible, scroll, value -> scroll = value);
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            Pack pack = rows.get(i); int y = top + (i - scroll) * 32; boolean chosen = selected.equals(pack.id());
            // Each row is 28 tall in a 32-pixel slot; the hover test uses the same bounds as the
            // click handler.
            UiTheme.button(g, left, y, rowWidth - 12, 28, chosen, mx >= left && mx < left + rowWidth - 12 && my >= y && my < y + 28, true);
            PackIcons.draw(g, pack, left + 3, y + 2);
            PixelStyle.text(g, TextCache.trim(font, pack.title(), rowWidth - 54), left + 36, y + 5, PixelStyle.WHITE);
            PixelStyle.text(g, TextCache.trim(font, pack.author() + " · " + pack.description(), rowWidth - 54), left + 36, y + 17, PixelStyle.MUTED);
        }
        PixelStyle.center(g, TextCache.trim(font, status, Math.max(20, rowWidth - 110)), width / 2, height - 48, PixelStyle.GOLD);
        scrollbar.render(g, mx, my);
        // Widgets are drawn after the list and tooltips last, so tooltips sit on top of
        // everything.
        super.extractRenderState(g, mx, my, tick); PixelIconButton.drawTooltips(g, children(), mx, my, width, height);
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean second) {
        // The scrollbar sees the click first, so pressing its thumb never selects a row.
        if (scrollbar.click(event.x(), event.y(), event.button())) return true;
        if (event.button() == 0 && event.x() >= left && event.x() < left + rowWidth - 12 && event.y() >= top && event.y() < top + visible * 32) {
            int row = scroll + ((int) event.y() - top) / 32;
            // Only the first 28 pixels of each slot select: y - top = 70 picks row scroll + 2
            // since 70 % 32 = 6, while 60 falls in the gap (60 % 32 = 28) and passes through.
            if (row < rows.size() && ((int) event.y() - top) % 32 < 28) { selected = rows.get(row).id(); update(); return true; }
        }
        return super.mouseClicked(event, second);
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return scrollbar.drag(event.y()) || super.mouseDragged(event, dx, dy); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { scrollbar.release(); return super.mouseReleased(event); }
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // One wheel step moves one row, up for positive vertical, within the same bounds the
        // render clamp uses.
        if (mx >= left && mx < left + rowWidth && my >= top && my < top + visible * 32 && vertical != 0) { scroll = Math.clamp(scroll + (vertical > 0 ? -1 : 1), 0, Math.max(0, rows.size() - visible)); return true; }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }
    /**
     * Key code 257 starts a search at once instead of waiting out the debounce.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (event.key() == 257) { searchNow(); return true; } return super.keyPressed(event); }
    /**
     * Bumping generation makes replies still in flight discard themselves, and clearing
     * pendingSearch stops tick() from starting another search.
     */
    @Override public void removed() { generation++; pendingSearch = false; searching = false; scrollbar.release(); }
    @Override public void onClose() { back.run(); }
}
