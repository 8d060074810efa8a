/*
 * Shows a gallery of PNG screenshots, either as a grid paged six cards at a time or as a scrolling
 * grid, and a single-image view with copy, crop and delete. refresh lists the folder on the
 * ScreenshotTools.IO executor and hands the sorted list back to the client thread, where
 * filtered() narrows allFiles by album and search query into files. Thumbnail textures are kept
 * only for the visible index range of files, so anything that changes files must release them
 * first. Setting selected switches method_25426 to the image view, and method_25419 steps back to
 * the grid before leaving the screen. Mouse coordinates are divided by scale and shifted by
 * transitionX to match the scaled, sliding drawing.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.screenshots.ImageFiles;
import eu.velredex.client.screenshots.ScreenshotAlbums;
import eu.velredex.client.screenshots.ScreenshotTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ScreenshotGalleryScreen extends class_437 {
    private final class_437 parent;
    /**
     * files is allFiles after the album and query filter, and every card index and thumbnail key
     * is a position in files, not in allFiles.
     */
    private List<Path> files = List.of(), allFiles = List.of();
    private ScreenshotAlbums.Album album;
    private String query = "";
    /**
     * Keys are indexes into files; each entry owns its texture, which is closed when the entry is
     * evicted by syncThumbnails or cleared by releaseImages.
     */
    private final Map<Integer, Thumbnail> thumbnails = new HashMap<>();
    private final GalleryScroll scroll = new GalleryScroll();
    /**
     * The range last passed to syncThumbnails; -1 makes the next sync run even for a range it saw
     * before the cache was cleared.
     */
    private int cachedFirst = -1, cachedEnd = -1;
    private double scrollY;
    private double barGrab;
    private boolean scrolling = true, smoothScroll = true, barDragging, refreshing;
    private ScreenshotTools.Texture image;
    private Path selected;
    private int page;
    /**
     * ix, iy, iw and ih hold the image rectangle computed during render, and the mouse handlers
     * use them to turn clicks into crop fractions, so crop input relies on a frame having been
     * drawn.
     */
    private int left, top, pw, ph, ix, iy, iw, ih;
    private float scale = 1, transitionX;
    private long opened;
    private boolean closed;
    /**
     * busy stops a second copy, delete or crop from starting while one is still running; each
     * callback clears it.
     */
    private boolean loading = true, cropping, dragging, busy;
    /**
     * Crop corners as fractions from 0 to 1 of the displayed image width and height; they may be
     * in any order, and render orders them with min and max.
     */
    private double x0, y0, x1, y1;
    private String status = "Loading screenshots...";
    /**
     * ROW is the 112 card height plus a 6 gap, so ROW is 118, and a page of 6 cards is exactly two
     * rows of three.
     */
    private static final int COLUMNS = 3, CARD_W = 188, CARD_H = 112, ROW = CARD_H + 6, VIEW_HEIGHT = 230;
    public ScreenshotGalleryScreen(class_437 parent) { super(class_2561.method_43470("Screenshot Gallery")); this.parent = parent; }
    public ScreenshotGalleryScreen(class_437 parent, Path image) { this(parent); selected = image; }
    public ScreenshotGalleryScreen(class_437 parent, ScreenshotAlbums.Album album) { this(parent); this.album = album; }
    /**
     * Records the open time that render uses for the slide-in, and plays the tab sound instead of
     * the open sound when reached from a PixelScreen.
     */
    public void method_49589() {
        opened = System.nanoTime();
        if (parent instanceof PixelScreen) UiSounds.tab();
        else UiSounds.open();
    }
    // Lists the PNG files off the render thread, newest first, then applies them on the client thread.
    private void refresh() {
        // The flag is set before submitting the task, so a second Refresh click during a listing
        // is ignored until the result is applied.
        if (refreshing) return; refreshing = true; loading = true;
        ScreenshotTools.IO.execute(() -> {
            try {
                // Creating the folder first lets an absent folder list as empty instead of
                // failing.
                Files.createDirectories(ScreenshotTools.directory());
                List<Path> found;
                try (Stream<Path> stream = Files.list(ScreenshotTools.directory())) {
                    // The extension test ignores case, so ".PNG" files count; each modified time
                    // is read once into a FileEntry so sorting does not hit the disk per
                    // comparison, and a file whose time cannot be read gets 0 and sorts last.
                    found = stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png") && Files.isRegularFile(p))
                            .map(p -> new FileEntry(p, modified(p)))
                            .sorted(Comparator.comparingLong(FileEntry::modified).reversed())
                            .map(FileEntry::path)
                            .toList();
                }
                // Screen state is only written on the client thread, so render and input handlers
                // never see a list half applied.
                class_310.method_1551().execute(() -> {
                    allFiles = found;
                    files = filtered();
                    refreshing = false;
                    loading = false;
                    status = files.isEmpty() ? "No screenshots yet. Press F2 in game." : files.size() + " screenshots";
                    // Skipped when field_22787 is null or the screen was closed, so a listing that
                    // finishes after closing does not rebuild this screen.
                    if (field_22787 != null && !closed) method_41843();
                });
            } catch (Exception e) {
                // Both flags are cleared on failure too, so Refresh can try again.
                class_310.method_1551().execute(() -> { refreshing = false; loading = false; status = "Cannot open screenshot folder"; });
            }
        });
    }
    /**
     * A null album keeps every file, and an empty query keeps every name because every string
     * contains the empty string.
     */
    private List<Path> filtered() {
        return allFiles.stream()
                .filter(p -> album == null || album.contains(p))
                .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .toList();
    }
    private void filter(String value) {
        // A new query changes which file sits at each index, so thumbnails keyed by the old
        // indexes are released, and the view returns to page 0 and scroll offset 0.
        query = value; files = filtered(); page = 0; scroll.jump(0); releaseImages();
        // Scroll range is rows times ROW, minus the gap under the last row, minus the view height;
        // 10 files give 4 rows, 4 * 118 - 6 - 230 = 236, and 2 rows or fewer give 0.
        scroll.range(Math.max(0, ((files.size() + COLUMNS - 1) / COLUMNS) * ROW - 6 - VIEW_HEIGHT));
        // The paged view shows page 0, that is cards 0 to 5.
        if (scrolling) updateScroll(); else syncThumbnails(0, 6);
        status = files.size() + " screenshots";
    }
    private static long modified(Path p) { try { return Files.getLastModifiedTime(p).toMillis(); } catch (Exception e) { return 0; } }
    /**
     * The full image is released as well, so the next method_25426 loads it again when an image is
     * selected.
     */
    private void releaseImages() {
        thumbnails.values().forEach(t -> t.texture.close());
        thumbnails.clear(); cachedFirst = cachedEnd = -1;
        if (image != null) { image.close(); image = null; }
    }
    // Keeps textures only for the cards in [first, end) and loads the missing ones.
    private void syncThumbnails(int first, int end) {
        // Clamping keeps indexes inside files; if end ends up below first the loading loop does
        // nothing.
        first = Math.max(0, first); end = Math.min(files.size(), end);
        // An unchanged range returns at once, which keeps the per-frame call from render cheap.
        if (first == cachedFirst && end == cachedEnd) return;
        cachedFirst = first; cachedEnd = end;
        Iterator<Map.Entry<Integer, Thumbnail>> iterator = thumbnails.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Thumbnail> entry = iterator.next();
            // Removing through the iterator allows eviction during the loop, and the texture is
            // closed before its entry is dropped.
            if (entry.getKey() < first || entry.getKey() >= end) { entry.getValue().texture.close(); iterator.remove(); }
        }
        for (int i = first; i < end; i++) {
            if (thumbnails.containsKey(i)) continue;
            Path file = files.get(i);
            // The label is computed once per card from the file name and 180 here, not on every
            // frame.
            thumbnails.put(i, new Thumbnail(new ScreenshotTools.Texture(file, 440),
                    field_22787.field_1772.method_27523(file.getFileName().toString(), 180)));
        }
    }
    /**
     * Animation needs both the scroll_animation setting and MenuEffects.animated().
     */
    private boolean animateScroll() { return smoothScroll && MenuEffects.animated(); }
    private void updateScroll() {
        scrollY = scroll.value(System.nanoTime(), animateScroll());
        // One extra row is kept above and below the visible rows; scrollY 200 gives firstRow 1 and
        // endRow ceil(430 / 118) = 4, so the sync range is 0 to 15 before clamping.
        int firstRow = (int) (scrollY / ROW);
        int endRow = (int) Math.ceil((scrollY + VIEW_HEIGHT) / ROW);
        syncThumbnails((firstRow - 1) * COLUMNS, (endRow + 1) * COLUMNS);
    }
    /**
     * Thumb length follows the visible share of content, at least 18; with a maximum of 236 it is
     * 230 * 230 / 466, about 113.
     */
    private int barHeight() { return Math.max(18, (int) (VIEW_HEIGHT * (double) VIEW_HEIGHT / (VIEW_HEIGHT + scroll.maximum()))); }
    /**
     * Maps the scroll fraction onto the free track; scrollY 118 of 236 with a 113 thumb gives
     * round(0.5 * 117) = 59 below top + 68.
     */
    private int barTop() { return top + 68 + (int) Math.round(scrollY / scroll.maximum() * (VIEW_HEIGHT - barHeight())); }
    /**
     * The area reaches to 3 units inside the right edge so it includes the scrollbar column used
     * by the mouse handler.
     */
    private boolean inGrid(double x, double y) { return x >= left + 12 && x < left + pw - 3 && y >= top + 68 && y < top + 68 + VIEW_HEIGHT; }
    protected void method_25426() {
        // Each rebuild drops drag state and textures, and lists the folder again only when loading
        // was set.
        closed = false; barDragging = false; dragging = false; releaseImages();
        if (loading) refresh();
        ModalMetrics metrics = ModalMetrics.of(field_22789, field_22790); scale = metrics.scale();
        pw = 600; ph = 340;
        left = metrics.left(); top = metrics.top();
        ClientConfig.State state = PixoClient.config().state("screenshot");
        // The view mode is read from the config on every rebuild, so a change made in Settings
        // takes effect on return.
        boolean nextScrolling = state.text("gallery_view").equals("Scroll");
        scroll.range(Math.max(0, ((files.size() + COLUMNS - 1) / COLUMNS) * ROW - 6 - VIEW_HEIGHT));
        if (scrolling != nextScrolling) {
            // A page is two rows, so page p maps to offset p * 2 * ROW; page 2 becomes 472, and
            // 472 / 236 maps back to page 2.
            if (nextScrolling) scroll.jump(page * 2.0 * ROW);
            else page = (int) (scroll.value(System.nanoTime(), false) / (2.0 * ROW));
        }
        scrolling = nextScrolling; smoothScroll = state.bool("scroll_animation");
        if (selected == null) icon(left + pw - 12 - 22, "Back", PixelIconButton.Icon.BACK, this::method_25419);
        if (selected == null) {
            // Photos drops the album and reapplies the current query to all files.
            add(left + 12, top + 34, 72, "Photos", true, () -> { album = null; filter(query); });
            add(left + 90, top + 34, 72, "Albums", false, () -> field_22787.method_1507(new ScreenshotAlbumsScreen(this, null)));
            class_342 search = new class_342(field_22793, left + 170, top + 34,
                    290, 22, class_2561.method_43470("Search photos"));
            search.method_1880(100);
            search.method_47404(class_2561.method_43470("Search screenshots..."));
            search.method_1852(query);
            // Every edit calls filter, which releases the thumbnails and reloads the ones in view.
            search.method_1863(this::filter);
            method_37063(search);
            icon(left + 470, "Refresh", PixelIconButton.Icon.REFRESH, this::refresh);
            icon(left + 500, "Open folder", PixelIconButton.Icon.FOLDER, PixoClient::openScreenshots);
            icon(left + 530, "Settings", PixelIconButton.Icon.SETTINGS, () -> field_22787.method_1507(PixelScreen.moduleSettings("screenshot", this)));
        } else {
            icon(left + 12, "Back", PixelIconButton.Icon.BACK, this::method_25419);
            add(left + 42, top + 34, 116, "Albums", false, () -> field_22787.method_1507(new ScreenshotAlbumsScreen(this, selected)));
        }
        if (selected != null) {
            // The selected file is loaded at 1600; releaseImages closes it on the next rebuild or
            // on close.
            image = new ScreenshotTools.Texture(selected, 1600);
            icon(left + pw - 96, "Copy image", PixelIconButton.Icon.COPY, () -> {
                if (!busy) { busy = true; status = "Copying..."; ScreenshotTools.copy(selected, s -> { busy = false; status = s; }); }
            });
            // Toggling resets the rectangle so no old selection carries over, and calls
            // method_41843 with cropping flipped, which decides between the Save crop and Delete
            // icons below.
            icon(left + pw - 68, cropping ? "Cancel crop" : "Crop", PixelIconButton.Icon.CROP,
                    () -> { cropping = !cropping; dragging = false; y1 = x1 = y0 = x0 = 0; method_41843(); });
            if (cropping) icon(left + pw - 40, "Save crop", PixelIconButton.Icon.SAVE, this::saveCrop);
            else icon(left + pw - 40, "Delete screenshot", PixelIconButton.Icon.TRASH, this::deleteSelected);
        }
        else if (scrolling) updateScroll();
        else {
            // files may have shrunk, so the page is clamped to the last page (files.size() - 1) /
            // 6; 13 files give page 2, and no files give page 0.
            page = Math.clamp(page, 0, Math.max(0, (files.size() - 1) / 6));
            syncThumbnails(page * 6, page * 6 + 6);
            add(left + pw - 174, top + ph - 31, 72, "Previous", false, () -> { if (page > 0) { page--; method_41843(); } });
            // Next advances only if the following page holds at least one file.
            add(left + pw - 96, top + ph - 31, 72, "Next", false, () -> { if ((page + 1) * 6 < files.size()) { page++; method_41843(); } });
        }
    }
    private void icon(int x, String label, PixelIconButton.Icon icon, Runnable action) {
        method_37063(new PixelIconButton(x, top + 34, 22, 22, label, icon, action));
    }
    private void add(int x, int y, int w, String label, boolean accent, Runnable action) {
        method_37063(new PixelButton(x, y, w, 22, label, accent, action));
    }
    private void deleteSelected() {
        // The file is captured so the callback acts on the file that was deleted even if selected
        // changes meanwhile.
        if (busy || selected == null) return; Path file = selected; busy = true; status = "Deleting screenshot...";
        ScreenshotTools.delete(file, success -> {
            busy = false;
            if (!success) { status = "Could not delete screenshot"; return; }
            // Selection is only cleared if the deleted file is still the one shown.
            if (file.equals(selected)) { selected = null; cropping = false; dragging = false; }
            // Setting loading makes the following method_25426 list the folder again without the
            // deleted file.
            loading = true;
            if (!closed) method_41843();
        });
    }
    private void saveCrop() {
        // A rectangle thinner than 0.001 of the image in either direction counts as no selection.
        if (busy || selected == null || Math.abs(x1 - x0) < 0.001 || Math.abs(y1 - y0) < 0.001) { status = "Drag a rectangle over the image first"; return; }
        // Corners are copied before the task starts, so drags made while saving do not change the
        // crop.
        busy = true; status = "Saving crop..."; Path file = selected; double ax = x0, ay = y0, bx = x1, by = y1;
        ScreenshotTools.IO.execute(() -> {
            try {
                Path saved = ImageFiles.crop(file, ax, ay, bx, by);
                class_310.method_1551().execute(() -> {
                    // busy is cleared even after closing; otherwise the new PNG becomes the
                    // selected image.
                    busy = false; if (closed) return; selected = saved; cropping = false; status = "Saved " + saved.getFileName(); method_41843();
                });
            } catch (Exception e) { class_310.method_1551().execute(() -> { busy = false; status = "Could not save crop"; }); }
        });
    }
    @Override public void method_25394(class_332 g, int rawX, int rawY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x400B0710);
        // The slide-in eases over 140 ms, moving transitionX from 7 to 0; without animations it
        // starts at 1.
        float progress = MenuEffects.animated() ? Transition.ease((System.nanoTime() - opened) / 140_000_000f) : 1;
        transitionX = (1 - progress) * 7;
        float previousOpacity = UiOpacity.push(g, progress);
        // Everything below is drawn in scaled, shifted space, which the mouse handlers undo with /
        // scale and - transitionX.
        g.method_51448().pushMatrix(); g.method_51448().scale(scale, scale);
        g.method_51448().translate(transitionX, 0);
        UiTheme.window(g, left, top, pw, ph); PixelStyle.text(g, album == null ? "SCREENSHOT GALLERY" : "ALBUM / " + TextCache.trim(field_22793, album.name, 400), left + 12, top + 13, UiTheme.heading());
        if (selected == null) {
            // Updating here advances the scroll animation and keeps thumbnails in sync each frame.
            if (scrolling) updateScroll();
            // Only the rows in view are drawn, while the sync range also holds one row on each
            // side.
            int first = scrolling ? (int) (scrollY / ROW) * COLUMNS : page * 6;
            int end = scrolling ? Math.min(files.size(), (int) Math.ceil((scrollY + VIEW_HEIGHT) / ROW) * COLUMNS) : Math.min(files.size(), first + 6);
            g.method_44379(left + 12, top + 68, left + pw - 12, top + 68 + VIEW_HEIGHT);
            for (int i = first; i < end; i++) {
                // While scrolling the absolute index places the card and scrollY is subtracted; on
                // a page the position within the page is used.
                int slot = scrolling ? i : i - first;
                int x = left + 12 + (slot % COLUMNS) * (CARD_W + 6);
                int y = top + 68 + (slot / COLUMNS) * ROW - (scrolling ? (int) Math.round(scrollY) : 0);
                // Cards whose thumbnail is not in the map are skipped.
                Thumbnail thumbnail = thumbnails.get(i); if (thumbnail == null) continue;
                ScreenshotTools.Texture texture = thumbnail.texture;
                PixelStyle.box(g, x, y, CARD_W, CARD_H, PixelStyle.SURFACE, PixelStyle.LINE);
                int w = 180, h = CARD_H - 22;
                // Once loaded, the thumbnail keeps its aspect within 180 by 90; 1920 by 1080 gives
                // f = min(0.094, 0.083), so 160 by 90.
                if (texture.ready()) { float f = Math.min(w / (float) texture.width, h / (float) texture.height); w = (int) (texture.width * f); h = (int) (texture.height * f); }
                texture.draw(g, x + (CARD_W - w) / 2, y + 4, w, h);
                PixelStyle.text(g, thumbnail.label, x + 4, y + CARD_H - 13, PixelStyle.MUTED);
            }
            g.method_44380();
            // The thumb hover test uses the same scaled and shifted mouse position as the click
            // handler.
            if (scrolling && scroll.maximum() > 0) PixelScrollbar.draw(g, left + pw - 8, top + 68, VIEW_HEIGHT, barTop(), barHeight(), false, barDragging || rawX / scale - transitionX >= left + pw - 11 && rawX / scale - transitionX < left + pw - 2 && rawY / scale >= barTop() && rawY / scale < barTop() + barHeight());
            if (!loading && files.isEmpty()) PixelStyle.center(g, status, left + pw / 2, top + ph / 2, PixelStyle.MUTED);
            // Page count rounds up: 13 files give (13 + 5) / 6 = 3 pages.
            PixelStyle.text(g, status + (!scrolling && !files.isEmpty() ? "  |  Page " + (page + 1) + " / " + ((files.size() + 5) / 6) : ""), left + 12, top + ph - 23, PixelStyle.MUTED);
        } else if (image != null) {
            int maxW = pw - 24, maxH = ph - 110;
            // Until the texture is ready the full box of maxW by maxH is used.
            float fit = image.ready() ? Math.min(maxW / (float) image.width, maxH / (float) image.height) : 1;
            iw = image.ready() ? (int) (image.width * fit) : maxW; ih = image.ready() ? (int) (image.height * fit) : maxH;
            ix = left + (pw - iw) / 2; iy = top + 69 + (maxH - ih) / 2;
            image.draw(g, ix, iy, iw, ih);
            if (cropping) {
                // Using min and max lets the rectangle be dragged in any direction.
                int ax = ix + (int) (Math.min(x0, x1) * iw), ay = iy + (int) (Math.min(y0, y1) * ih), bx = ix + (int) (Math.max(x0, x1) * iw), by = iy + (int) (Math.max(y0, y1) * ih);
                if (bx > ax && by > ay) {
                    // Four bands darken the image outside the crop, then a gold frame marks it.
                    g.method_25294(ix, iy, ix + iw, ay, 0x80000000); g.method_25294(ix, by, ix + iw, iy + ih, 0x80000000);
                    g.method_25294(ix, ay, ax, by, 0x80000000); g.method_25294(bx, ay, ix + iw, by, 0x80000000);
                    PixelStyle.box(g, ax, ay, bx - ax, by - ay, 0, PixelStyle.GOLD);
                }
            }
            PixelStyle.text(g, field_22787.field_1772.method_27523(cropping ? "Drag to crop. Save creates a new PNG." : selected.getFileName().toString(), pw - 24), left + 12, top + ph - 31, PixelStyle.WHITE);
            PixelStyle.text(g, field_22787.field_1772.method_27523(status, pw - 24), left + 12, top + ph - 17, PixelStyle.MUTED);
        }
        // Widgets get the mouse in scaled space, so hover matches where they were drawn.
        super.method_25394(g, (int) (rawX / scale - transitionX), (int) (rawY / scale), delta);
        PixelIconButton.drawTooltips(g, method_25396(), (int) (rawX / scale - transitionX), (int) (rawY / scale), (int) (field_22789 / scale), (int) (field_22790 / scale));
        g.method_51448().popMatrix();
        UiOpacity.pop(g, previousOpacity);
    }
    @Override public boolean method_25402(class_11909 event, boolean twice) {
        double x = event.comp_4798() / scale - transitionX, y = event.comp_4799() / scale;
        // Widgets get the click first; anything past them only handles the left button.
        if (super.method_25402(new class_11909(x, y, event.comp_4800()), twice)) return true; if (event.method_74245() != 0) return false;
        if (selected == null) {
            if (!inGrid(x, y)) return false;
            if (scrolling && scroll.maximum() > 0 && x >= left + pw - 11) {
                // Grabbing the thumb keeps the cursor's offset inside it; clicking the track
                // centres the thumb under the cursor.
                barGrab = y >= barTop() && y < barTop() + barHeight() ? y - barTop() : barHeight() / 2.0;
                barDragging = true; dragScrollbar(y); return true;
            }
            // The rounded scroll is added back so hit testing matches the rounded offset render
            // used.
            double gx = x - left - 12, gy = y - top - 68 + (scrolling ? Math.round(scrollY) : 0);
            int col = (int) (gx / (CARD_W + 6)), row = (int) (gy / ROW), index = row * COLUMNS + col + (scrolling ? 0 : page * 6);
            // The remainders exclude the gaps between cards, and col < COLUMNS excludes space
            // right of the third column; an offset of 190 gives column 0 but 190 is not below 188,
            // so it hits the gap.
            if (col < COLUMNS && gx % (CARD_W + 6) < CARD_W && gy % ROW < CARD_H && index < files.size()) {
                selected = files.get(index); status = ""; method_41843(); UiSounds.click(); return true;
            }
        } else if (cropping && image.ready() && x >= ix && x < ix + iw && y >= iy && y < iy + ih) {
            // Start and end are equal, so the rectangle has no size until it is dragged.
            x0 = x1 = (x - ix) / iw; y0 = y1 = (y - iy) / ih; dragging = true; return true;
        }
        return false;
    }
    @Override public boolean method_25403(class_11909 event, double dx, double dy) {
        if (barDragging) { dragScrollbar(event.comp_4799() / scale); return true; }
        if (dragging) {
            // Clamping keeps the crop inside the image even when dragged past its edge.
            x1 = Math.clamp((event.comp_4798() / scale - transitionX - ix) / iw, 0.0, 1.0); y1 = Math.clamp((event.comp_4799() / scale - iy) / ih, 0.0, 1.0); return true;
        }
        return super.method_25403(new class_11909(event.comp_4798() / scale - transitionX, event.comp_4799() / scale, event.comp_4800()), dx / scale, dy / scale);
    }
    private void dragScrollbar(double y) {
        // The inverse of barTop: the thumb position in the free track times the maximum gives the
        // offset.
        scroll.jump((y - top - 68 - barGrab) / (VIEW_HEIGHT - barHeight()) * scroll.maximum());
        updateScroll();
    }
    @Override public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (selected == null && scrolling && inGrid(x / scale - transitionX, y / scale)) {
            // Each wheel step moves 0.6 of a row, about 71 units; wheel input outside the grid
            // goes to the widgets.
            scroll.by(-vertical * ROW * 0.6, System.nanoTime(), animateScroll());
            return true;
        }
        return super.method_25401(x, y, horizontal, vertical);
    }
    /**
     * Release ends both drags and counts as handled if either was active.
     */
    @Override public boolean method_25406(class_11909 event) { boolean was = dragging || barDragging; barDragging = false; dragging = false; return was || super.method_25406(new class_11909(event.comp_4798() / scale - transitionX, event.comp_4799() / scale,
            event.comp_4800())); }
    /**
     * Leaving the image view sets loading, so the grid lists the folder again, which picks up new
     * crops.
     */
    @Override public void method_25419() { if (selected != null) { selected = null; cropping = false; loading = true; method_41843(); } else field_22787.method_1507(parent); }
    /**
     * closed stops pending async callbacks from rebuilding, and all textures are freed.
     */
    @Override public void method_25432() { closed = true; releaseImages(); }
    /**
     * Empty so nothing is drawn behind; render draws its own dim layer.
     */
    @Override public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {}

    private record Thumbnail(ScreenshotTools.Texture texture, String label) {}

    private record FileEntry(Path path, long modified) {}
}
