/*
 * Shows the screenshot folder as a grid of thumbnail cards that can be browsed by pages or by
 * scrolling and filtered by name and album; clicking a card opens a detail view where the image
 * can be copied, cropped into a new PNG or deleted. Whether selected is set decides which toolbar
 * init builds, and state changes go through rebuildWidgets to redraw it. The folder listing and
 * crop saving run on ScreenshotTools.IO and post their results back to the client thread, where
 * the closed and busy flags guard late or overlapping callbacks. Thumbnail textures are kept only
 * for the visible range and closed when they leave it. Drawing scales and shifts the panel, so
 * mouse handlers convert event coordinates the same way before hit testing.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ScreenshotGalleryScreen extends Screen {
    private static final int COLUMNS = 3;
    private static final int CARD_W = 188;
    private static final int CARD_H = 112;
    /**
     * Vertical distance between card rows: a card height of 112 plus a 6 pixel gap.
     */
    private static final int ROW = 118;
    private static final int VIEW_HEIGHT = 230;
    private final Screen parent;
    /**
     * files is allFiles narrowed by the current album and search query, and it is the list that
     * thumbnail indexes refer to.
     */
    private List<Path> files = List.of();
    private List<Path> allFiles = List.of();
    private ScreenshotAlbums.Album album;
    private String query = "";
    /**
     * Keys are indexes into files, not slots on screen, so a cached thumbnail stays valid while
     * the user scrolls.
     */
    private final Map<Integer, Thumbnail> thumbnails = new HashMap<>();
    private final GalleryScroll scroll = new GalleryScroll();
    /**
     * The -1 values force the next syncThumbnails call to run rather than take its early return.
     */
    private int cachedFirst = -1;
    private int cachedEnd = -1;
    private double scrollY;
    private double barGrab;
    /**
     * Starts as true so init can compare it with the configured view and convert between a page
     * number and a scroll offset when the view changes.
     */
    private boolean scrolling = true;
    private boolean smoothScroll = true;
    private boolean barDragging;
    private boolean refreshing;
    private ScreenshotTools.Texture image;
    private Path selected;
    private int page;
    private int left;
    private int top;
    private int pw;
    private int ph;
    private int ix;
    private int iy;
    private int iw;
    private int ih;
    private float scale = 1;
    /**
     * Time at which the screen was added; extractRenderState measures the slide-in animation from
     * it.
     */
    private long opened;
    private float transitionX;
    private boolean closed;
    /**
     * Starts as true so the first init starts a folder scan; delete and closing the detail view
     * set it again to force a rescan.
     */
    private boolean loading = true;
    private boolean cropping;
    private boolean dragging;
    private boolean busy;
    /**
     * Crop corners stored as fractions from 0 to 1 of the shown image's width and height, so they
     * do not depend on draw size.
     */
    private double x0;
    private double y0;
    private double x1;
    private double y1;
    private String status = "Loading screenshots...";

    public ScreenshotGalleryScreen(Screen parent) {
        super(Component.literal("Screenshot Gallery"));
        this.parent = parent;
    }

    public ScreenshotGalleryScreen(Screen parent, Path image) {
        this(parent);
        this.selected = image;
    }

    public ScreenshotGalleryScreen(Screen parent, ScreenshotAlbums.Album album) {
        this(parent);
        this.album = album;
    }

    @Override
    public void added() {
        // The open sound depends on the parent: a tab sound when opened from a PixelScreen,
        // otherwise the regular open sound.
        opened = System.nanoTime();
        if (parent instanceof PixelScreen)
            UiSounds.tab();
        else
            UiSounds.open();
    }

    private void refresh() {
        // Stops a second scan from starting while one is still running on the IO executor.
        if (refreshing)
            return;
        refreshing = true;
        loading = true;
        ScreenshotTools.IO.execute(() -> {
            try {
                Files.createDirectories(ScreenshotTools.directory());
                List<Path> found;
                try (var stream = Files.list(ScreenshotTools.directory())) {
                    // Each file's modified time is read once into a FileEntry, so the comparator
                    // does not touch the disk on every comparison. Files whose time cannot be read
                    // get 0 and therefore sort last in the newest-first order.
                    found = stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                            .filter(Files::isRegularFile).map(p -> new FileEntry(p, modified(p)))
                            .sorted(Comparator.comparingLong(FileEntry::modified).reversed()).map(FileEntry::path)
                            .toList();
                }
                // Fields are only assigned on the client thread; the worker never touches them
                // directly.
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    this.allFiles = found;
                    this.files = filtered();
                    refreshing = false;
                    loading = false;
                    status = files.isEmpty() ? "No screenshots yet. Press F2 in game."
                            : files.size() + " screenshots";
                    // Skips the rebuild when the screen has not been initialised yet or has
                    // already been removed.
                    if (minecraft != null && !closed)
                        rebuildWidgets();
                });
            } catch (Exception ignored) {
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    refreshing = false;
                    loading = false;
                    status = "Cannot open screenshot folder";
                });
            }
        });
    }

    private List<Path> filtered() {
        // Matching is a case-insensitive substring test on the file name, so an empty query keeps
        // every file in the album.
        return allFiles.stream().filter(p -> album == null || album.contains(p)).filter(
                p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .toList();
    }

    private void filter(String value) {
        query = value;
        files = filtered();
        page = 0;
        scroll.jump(0);
        releaseImages();
        // Maximum scroll is the content height minus the view. For 10 files: (10+2)/3 = 4 rows,
        // 4*118 = 472, minus the trailing 6 pixel gap gives 466, minus 230 leaves 236. One or two
        // rows give a negative value, which is clamped to 0.
        scroll.range(Math.max(0, (files.size() + COLUMNS - 1) / COLUMNS * ROW - (ROW - CARD_H) - VIEW_HEIGHT));
        if (scrolling)
            updateScroll();
        else
            syncThumbnails(0, 6);
        status = files.size() + " screenshots";
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (Exception e) {
            // Returning 0 instead of throwing keeps one unreadable file from aborting the whole
            // listing.
            return 0;
        }
    }

    private void releaseImages() {
        thumbnails.values().forEach(t -> t.texture.close());
        thumbnails.clear();
        cachedEnd = -1;
        cachedFirst = -1;
        if (image != null) {
            image.close();
            image = null;
        }
    }

    private void syncThumbnails(int first, int end) {
        // The bounds are clamped because updateScroll asks for one extra row on each side, which
        // can fall before 0 or past the end.
        first = Math.max(0, first);
        end = Math.min(files.size(), end);
        // Returns early when the range has not changed, because this method runs every frame in
        // scroll mode.
        if (first == cachedFirst && end == cachedEnd)
            return;
        cachedFirst = first;
        cachedEnd = end;
        // Textures outside the new range are closed before they are dropped from the map, so they
        // are not left open.
        var iterator = thumbnails.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getKey() >= first && entry.getKey() < end)
                continue;
            entry.getValue().texture.close();
            iterator.remove();
        }
        for (int i = first; i < end; i++)
            if (!thumbnails.containsKey(i)) {
                Path file = files.get(i);
                // Labels are cut to 180 pixels once here, not on every frame.
                thumbnails.put(i, new Thumbnail(new ScreenshotTools.Texture(file, 440),
                        minecraft.font.plainSubstrByWidth(file.getFileName().toString(), 180)));
            }
    }

    private boolean animateScroll() {
        return smoothScroll && MenuEffects.animated();
    }

    private void updateScroll() {
        scrollY = scroll.value(System.nanoTime(), animateScroll());
        int firstRow = (int) (scrollY / ROW);
        // The range keeps one extra row above and below the view as a buffer. With scrollY 200:
        // firstRow 1 and endRow ceil(430/118) = 4, so indexes 0 to 15 are requested.
        int endRow = (int) Math.ceil((scrollY + VIEW_HEIGHT) / ROW);
        syncThumbnails((firstRow - 1) * COLUMNS, (endRow + 1) * COLUMNS);
    }

    private int barHeight() {
        // The thumb shrinks as the content grows, but is never shorter than 18 pixels. With a
        // maximum of 236: 52900/466 gives 113.
        return Math.max(18, (int) (((double) VIEW_HEIGHT * VIEW_HEIGHT) / (VIEW_HEIGHT + scroll.maximum())));
    }

    private int barTop() {
        // This divides by the maximum, so callers use it only when the maximum is above 0. With
        // scrollY 118 of 236 and a 113 pixel thumb, the thumb top is 68 + round(0.5*117) = 127
        // pixels below the panel top.
        return top + 68 + (int) Math.round(scrollY / scroll.maximum() * (VIEW_HEIGHT - barHeight()));
    }

    private boolean inGrid(double x, double y) {
        // The right edge reaches pw-3 so that the scrollbar column at pw-11 counts as part of the
        // grid for clicks and wheel events.
        return x >= left + 12 && x < left + pw - 3 && y >= top + 68 && y < top + 68 + VIEW_HEIGHT;
    }

    @Override
    protected void init() {
        closed = false;
        barDragging = false;
        dragging = false;
        // Every rebuild starts from an empty texture cache, and the visible range is then loaded
        // again below.
        releaseImages();
        if (loading)
            refresh();
        var metrics = ModalMetrics.of(width, height);
        scale = metrics.scale();
        pw = 600;
        ph = 340;
        left = metrics.left();
        top = metrics.top();
        var state = PixoClient.config().state("screenshot");
        boolean nextScrolling = state.text("gallery_view").equals("Scroll");
        scroll.range(Math.max(0, (files.size() + COLUMNS - 1) / COLUMNS * ROW - (ROW - CARD_H) - VIEW_HEIGHT));
        if (scrolling != nextScrolling)
            if (nextScrolling)
                scroll.jump(page * 2.0 * ROW);
            else
                page = (int) (scroll.value(System.nanoTime(), false) / (ROW * 2.0));
        scrolling = nextScrolling;
        smoothScroll = state.bool("scroll_animation");
        // The grid view and the detail view place their Back button in different spots, so it is
        // added in two branches.
        if (selected == null)
            icon(left + pw - 12 - 22, "Back", PixelIconButton.Icon.BACK, this::onClose);
        if (selected == null) {
            add(left + 12, top + 34, 72, "Photos", true, () -> {
                album = null;
                filter(query);
            });
            add(left + 90, top + 34, 72, "Albums", false,
                    () -> minecraft.setScreen(new ScreenshotAlbumsScreen(this, null)));
            var search = new EditBox(font, left + 170, top + 34, 290, 22, Component.literal("Search photos"));
            search.setMaxLength(100);
            search.setHint(Component.literal("Search screenshots..."));
            search.setValue(query);
            search.setResponder(this::filter);
            addRenderableWidget(search);
            icon(left + 470, "Refresh", PixelIconButton.Icon.REFRESH, this::refresh);
            icon(left + 500, "Open folder", PixelIconButton.Icon.FOLDER, PixoClient::openScreenshots);
            icon(left + 530, "Settings", PixelIconButton.Icon.SETTINGS,
                    () -> minecraft.setScreen(PixelScreen.moduleSettings("screenshot", this)));
        } else {
            icon(left + 12, "Back", PixelIconButton.Icon.BACK, this::onClose);
            add(left + 42, top + 34, 116, "Albums", false,
                    () -> minecraft.setScreen(new ScreenshotAlbumsScreen(this, selected)));
        }
        if (selected != null) {
            // The full-size texture is reloaded on every init; the old one was closed by
            // releaseImages above.
            image = new ScreenshotTools.Texture(selected, 1600);
            icon(left + pw - 96, "Copy image", PixelIconButton.Icon.COPY, () -> {
                if (!busy) {
                    busy = true;
                    status = "Copying...";
                    // busy stays set until the copy callback runs, which blocks repeated clicks
                    // from starting overlapping copies.
                    ScreenshotTools.copy(selected, s -> {
                        busy = false;
                        status = s;
                    });
                }
            });
            icon(left + pw - 68, cropping ? "Cancel crop" : "Crop", PixelIconButton.Icon.CROP, () -> {
                // Toggling resets the rectangle and rebuilds, so the button label changes and the
                // third button switches between Save crop and Delete.
                cropping = !cropping;
                dragging = false;
                x0 = y0 = x1 = y1 = 0;
                rebuildWidgets();
            });
            if (cropping)
                icon(left + pw - 40, "Save crop", PixelIconButton.Icon.SAVE, this::saveCrop);
            else
                icon(left + pw - 40, "Delete screenshot", PixelIconButton.Icon.TRASH, this::deleteSelected);
        } else if (scrolling)
            updateScroll();
        else {
            // Keeps the page in range after files changes. With 13 files the last page index is
            // 12/6 = 2.
            page = Math.clamp(page, 0, Math.max(0, (files.size() - 1) / 6));
            syncThumbnails(page * 6, page * 6 + 6);
            add(left + pw - 174, top + ph - 31, 72, "Previous", false, () -> {
                if (page > 0) {
                    page--;
                    rebuildWidgets();
                }
            });
            add(left + pw - 96, top + ph - 31, 72, "Next", false, () -> {
                // Next is only allowed while the following page would start before the end of the
                // list.
                if ((page + 1) * 6 < files.size()) {
                    page++;
                    rebuildWidgets();
                }
            });
        }
    }

    private void icon(int x, String label, PixelIconButton.Icon icon, Runnable action) {
        addRenderableWidget(new PixelIconButton(x, top + 34, 22, 22, label, icon, action));
    }

    private void add(int x, int y, int w, String label, boolean accent, Runnable action) {
        addRenderableWidget(new PixelButton(x, y, w, 22, label, accent, action));
    }

    private void deleteSelected() {
        if (busy || selected == null)
            return;
        Path file = selected;
        busy = true;
        status = "Deleting screenshot...";
        ScreenshotTools.delete(file, success -> {
            busy = false;
            if (!success) {
                status = "Could not delete screenshot";
                return;
            }
            // The user may have opened a different image before the delete finished, so the detail
            // view only closes if the deleted file is still shown.
            if (file.equals(selected)) {
                selected = null;
                cropping = false;
                dragging = false;
            }
            // Setting loading makes the rebuild's init start a new scan, so the deleted file
            // disappears from the grid.
            loading = true;
            if (!closed)
                rebuildWidgets();
        });
    }

    private void saveCrop() {
        // Refuses a rectangle that is too thin on either axis, such as a click with no drag.
        if (busy || selected == null || Math.abs(x1 - x0) < .001 || Math.abs(y1 - y0) < .001) {
            status = "Drag a rectangle over the image first";
            return;
        }
        busy = true;
        status = "Saving crop...";
        // The path and corners are copied into locals so that drags made while saving do not
        // change the region that is saved.
        Path file = selected;
        double ax = x0;
        double ay = y0;
        double bx = x1;
        double by = y1;
        ScreenshotTools.IO.execute(() -> {
            try {
                Path saved = ImageFiles.crop(file, ax, ay, bx, by);
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    busy = false;
                    // Once the screen is removed, only busy is cleared and the result is not
                    // shown.
                    if (closed)
                        return;
                    // The new cropped file becomes the shown image after the rebuild.
                    selected = saved;
                    cropping = false;
                    status = "Saved " + saved.getFileName();
                    rebuildWidgets();
                });
            } catch (Exception e) {
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    busy = false;
                    status = "Could not save crop";
                });
            }
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x400B0710);
        // The open animation lasts 140 ms. transitionX slides the panel from 7 pixels to the right
        // back to 0, and it is disabled when MenuEffects.animated() is false.
        float progress = MenuEffects.animated() ? Transition.ease((System.nanoTime() - opened) / 140_000_000f) : 1;
        transitionX = (1 - progress) * 7;
        float previousOpacity = UiOpacity.push(g, progress);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.pose().translate(transitionX, 0);
        UiTheme.window(g, left, top, pw, ph);
        PixelStyle.text(g, album == null ? "SCREENSHOT GALLERY" : "ALBUM / " + TextCache.trim(font, album.name, 400),
                left + 12, top + 13, UiTheme.heading());
        if (selected == null) {
            if (scrolling)
                updateScroll();
            // In scroll mode the first index is the first row that is partly visible; missing
            // thumbnails are skipped below rather than loaded here.
            int first = scrolling ? (int) (scrollY / ROW) * COLUMNS : page * 6;
            int end = scrolling ? Math.min(files.size(), (int) Math.ceil((scrollY + VIEW_HEIGHT) / ROW) * COLUMNS)
                    : Math.min(files.size(), first + 6);
            g.enableScissor(left + 12, top + 68, left + pw - 12, top + 68 + VIEW_HEIGHT);
            for (int i = first; i < end; i++) {
                // In scroll mode the absolute index sets the row, and scrollY is then subtracted;
                // in page mode the slot counts from the page start.
                int slot = scrolling ? i : i - first;
                int x = left + 12 + slot % COLUMNS * 194;
                int y = top + 68 + slot / COLUMNS * ROW - (scrolling ? (int) Math.round(scrollY) : 0);
                var thumbnail = thumbnails.get(i);
                if (thumbnail != null) {
                    ScreenshotTools.Texture texture = thumbnail.texture;
                    PixelStyle.box(g, x, y, CARD_W, CARD_H, PixelStyle.SURFACE, PixelStyle.LINE);
                    int w = CARD_W - 8, h = CARD_H - 22;
                    if (texture.ready()) {
                        // Fits the texture inside the card area while keeping its aspect ratio;
                        // before it is ready the full area is used.
                        float f = Math.min((float) w / texture.width, (float) h / texture.height);
                        w = (int) (texture.width * f);
                        h = (int) (texture.height * f);
                    }
                    texture.draw(g, x + (CARD_W - w) / 2, y + 4, w, h);
                    PixelStyle.text(g, thumbnail.label, x + 4, y + CARD_H - 13, PixelStyle.MUTED);
                }
            }
            g.disableScissor();
            if (scrolling && scroll.maximum() > 0)
                PixelScrollbar.draw(g, left + pw - 8, top + 68, VIEW_HEIGHT, barTop(), barHeight(), false,
                        barDragging || (mx / scale - transitionX >= left + pw - 11
                                && mx / scale - transitionX < left + pw - 2 && my / scale >= barTop()
                                && my / scale < barTop() + barHeight()));
            if (!loading && files.isEmpty())
                PixelStyle.center(g, status, left + pw / 2, top + ph / 2, PixelStyle.MUTED);
            PixelStyle.text(g, status + (!scrolling && !files.isEmpty()
                    ? "  |  Page " + (page + 1) + " / " + ((files.size() + 5) / 6)
                    : ""), left + 12, top + ph - 23, PixelStyle.MUTED);
        } else if (image != null) {
            int maxW = pw - 24;
            int maxH = ph - 110;
            // Example: a 1920x1080 image in a 576 by 230 box gives a fit of min(0.3, 0.213) =
            // 0.213, so 409x230, centred 95 pixels in from the panel's left edge.
            float fit = image.ready() ? Math.min((float) maxW / image.width, (float) maxH / image.height) : 1;
            iw = image.ready() ? (int) (image.width * fit) : maxW;
            ih = image.ready() ? (int) (image.height * fit) : maxH;
            ix = left + (pw - iw) / 2;
            iy = top + 69 + (maxH - ih) / 2;
            image.draw(g, ix, iy, iw, ih);
            if (cropping) {
                // min and max let the rectangle be dragged in any direction; the fractions are
                // turned back into screen pixels.
                int ax = ix + (int) (Math.min(x0, x1) * iw), ay = iy + (int) (Math.min(y0, y1) * ih);
                int bx = ix + (int) (Math.max(x0, x1) * iw), by = iy + (int) (Math.max(y0, y1) * ih);
                if (bx > ax && by > ay) {
                    // Four fills darken the image above, below, left of and right of the
                    // selection, leaving the chosen area unshaded.
                    g.fill(ix, iy, ix + iw, ay, 0x80000000);
                    g.fill(ix, by, ix + iw, iy + ih, 0x80000000);
                    g.fill(ix, ay, ax, by, 0x80000000);
                    g.fill(bx, ay, ix + iw, by, 0x80000000);
                    PixelStyle.box(g, ax, ay, bx - ax, by - ay, 0, PixelStyle.GOLD);
                }
            }
            PixelStyle.text(g,
                    minecraft.font.plainSubstrByWidth(
                            cropping ? "Drag to crop. Save creates a new PNG." : selected.getFileName().toString(),
                            pw - 24),
                    left + 12, top + ph - 31, PixelStyle.WHITE);
            PixelStyle.text(g, minecraft.font.plainSubstrByWidth(status, pw - 24), left + 12, top + ph - 17,
                    PixelStyle.MUTED);
        }
        // Widgets receive the mouse position in panel space: divided by scale, then shifted by
        // transitionX.
        super.extractRenderState(g, (int) (mx / scale - transitionX), (int) (my / scale), delta);
        PixelIconButton.drawTooltips(g, children(), (int) (mx / scale - transitionX), (int) (my / scale),
                (int) (width / scale), (int) (height / scale));
        g.pose().popMatrix();
        UiOpacity.pop(g, previousOpacity);
    }

    /**
     * Left empty so the default background is not drawn; extractRenderState fills its own
     * backdrop.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float tick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        double x = event.x() / scale - transitionX;
        double y = event.y() / scale;
        // Widgets such as buttons and the search box get the click first, in panel coordinates.
        if (super.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), twice))
            return true;
        if (event.button() != 0)
            return false;
        if (selected == null) {
            if (!inGrid(x, y))
                return false;
            if (scrolling && scroll.maximum() > 0 && x >= left + pw - 11) {
                // Grabbing the thumb keeps the grab offset inside it; clicking the track puts the
                // thumb's centre under the pointer.
                barGrab = y >= barTop() && y < barTop() + barHeight() ? y - barTop() : barHeight() / 2.0;
                barDragging = true;
                dragScrollbar(y);
                return true;
            }
            double gx = x - left - 12, gy = y - top - 68 + (scrolling ? Math.round(scrollY) : 0);
            int col = (int) (gx / 194);
            int row = (int) (gy / ROW);
            int index = row * COLUMNS + col + (scrolling ? 0 : page * 6);
            // The checks reject clicks in the 6 pixel gaps between cards. For example gx 190 falls
            // in column 0, but 190 is not below 188, so nothing opens.
            if (col < COLUMNS && gx % 194 < CARD_W && gy % ROW < CARD_H && index < files.size()) {
                selected = files.get(index);
                status = "";
                rebuildWidgets();
                UiSounds.click();
                return true;
            }
        } else if (cropping && image.ready() && x >= ix && x < ix + iw && y >= iy && y < iy + ih) {
            // Starts a new rectangle with both corners at the press point, as fractions of the
            // image size.
            x0 = x1 = (x - ix) / iw;
            y0 = y1 = (y - iy) / ih;
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (barDragging) {
            dragScrollbar(event.y() / scale);
            return true;
        }
        if (dragging) {
            // Clamped so that dragging past the image edge stops the selection at the border.
            x1 = Math.clamp((event.x() / scale - transitionX - ix) / iw, 0, 1);
            y1 = Math.clamp((event.y() / scale - iy) / ih, 0, 1);
            return true;
        }
        return super.mouseDragged(new MouseButtonEvent(event.x() / scale - transitionX, event.y() / scale, event.buttonInfo()),
                dx / scale, dy / scale);
    }

    private void dragScrollbar(double y) {
        // Maps the thumb's top across the free track length to the scroll range. A track offset of
        // 58.5 out of 117 jumps to half the maximum.
        scroll.jump(((y - top - 68 - barGrab) / (VIEW_HEIGHT - barHeight())) * scroll.maximum());
        updateScroll();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (selected == null && scrolling && inGrid(x / scale - transitionX, y / scale)) {
            // One wheel notch moves 0.6 of a row, about 71 pixels; a positive vertical value
            // scrolls up.
            scroll.by(-vertical * ROW * 0.6, System.nanoTime(), animateScroll());
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Reports the release as handled when it ends a crop drag or a scrollbar drag.
        boolean was = dragging || barDragging;
        barDragging = false;
        dragging = false;
        return was || super.mouseReleased(
                new MouseButtonEvent(event.x() / scale - transitionX, event.y() / scale, event.buttonInfo()));
    }

    @Override
    public void onClose() {
        // Closing from the detail view returns to the grid and rescans the folder, rather than
        // leaving the screen.
        if (selected != null) {
            selected = null;
            cropping = false;
            loading = true;
            rebuildWidgets();
        } else
            minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Marks the screen as gone so pending IO callbacks skip rebuilding, then frees all
        // textures.
        closed = true;
        releaseImages();
    }

    private record Thumbnail(ScreenshotTools.Texture texture, String label) {}

    private record FileEntry(Path path, long modified) {}
}
