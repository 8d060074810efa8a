/*
 * Loads the album list once on ScreenshotTools.IO, then rebuilds every widget through build after
 * each change, because labels and enabled states come from albums, page, busy and status. Edits
 * change albums directly, and save writes a copy on the same executor. Async results are posted
 * back through execute and rebuild only while removed is false. Closing starts a Transition fade,
 * and the screen returns to parent once alpha reaches zero.
 */
package eu.velredex.client.ui;

import eu.velredex.client.screenshots.ScreenshotAlbums;
import eu.velredex.client.screenshots.ScreenshotTools;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Album manager for Photos -> Albums; with a photo given, toggles its album membership. */
public final class ScreenshotAlbumsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Photo whose membership the album rows toggle; when null, a row opens that album's gallery
     * instead.
     */
    private final Path addPhoto;
    private List<ScreenshotAlbums.Album> albums = List.of();
    private String name = "";
    private String status = "Loading albums...";
    private int left, top, page;
    private float scale, offset;
    /**
     * busy starts true, so buttons stay disabled until the first read finishes. loaded stops
     * re-initialisation from reading again. removed makes late async results skip build.
     */
    private boolean busy = true, loaded, closing, removed;
    private final Transition motion = new Transition(170L);

    public ScreenshotAlbumsScreen(class_437 parent, Path addPhoto) {
        super(class_2561.method_43470("Screenshot albums"));
        this.parent = parent;
        this.addPhoto = addPhoto;
    }

    @Override
    public void method_49589() {
        motion.reset();
        motion.update(true, System.nanoTime(), MenuEffects.animated());
    }

    @Override
    protected void method_25426() {
        // Re-arms rebuilding for async results after method_25432 set removed.
        removed = false;
        ModalMetrics m = ModalMetrics.of(field_22789, field_22790);
        scale = m.scale();
        left = m.left();
        top = m.top();
        build();
        if (!loaded)
            load();
    }

    private void load() {
        loaded = true;
        ScreenshotTools.IO.execute(() -> {
            try {
                List<ScreenshotAlbums.Album> found = ScreenshotAlbums.read(ScreenshotTools.directory());
                class_310.method_1551().execute(() -> {
                    albums = found;
                    busy = false;
                    status = "";
                    if (!removed)
                        build();
                });
            } catch (Exception e) {
                // A read failure leaves busy true, so every button made through button, Back
                // included, stays disabled; Close and the name field stay usable.
                class_310.method_1551().execute(() -> {
                    busy = true;
                    status = "Could not read albums. Metadata was preserved.";
                });
            }
        });
    }

    private void button(int x, int y, int w, String label, boolean accent, Runnable action) {
        var b = method_37063(new PixelButton(x, y, w, 22, label, accent, action));
        b.field_22763 = !busy;
    }

    private void build() {
        method_37067();
        method_37063(new PixelIconButton(left + 572, top + 12, 18, 18, "Close", this::method_25419));
        button(left + 16, top + 42, 92, "Photos", false, () -> field_22787.method_1507(parent));
        button(left + 114, top + 42, 92, "Albums", true, () -> {
        });
        var input = new class_342(field_22793, left + 16, top + 78, 442, 22, class_2561.method_43470("Album name"));
        input.method_1880(48);
        input.method_1852(name);
        input.method_47404(class_2561.method_43470("New album name..."));
        input.method_1863(v -> name = v);
        method_37063(input);
        button(left + 466, top + 78, 116, "Create album", true, () -> {
            // Blank names are ignored and the list is capped at 128 albums.
            if (name.isBlank() || albums.size() >= 128)
                return;
            var album = new ScreenshotAlbums.Album();
            album.name = ScreenshotAlbums.cleanName(name);
            // Albums store photo file names, not paths; an album created while adding a photo
            // starts with that photo.
            if (addPhoto != null)
                album.photos.add(addPhoto.getFileName().toString());
            albums.add(album);
            name = "";
            save();
        });
        // Clamps page to the last page of six. For example, 13 albums give pages 0 to 2, so page 5
        // becomes 2; no albums gives 0. Previous and Next just change page and rely on this clamp.
        page = Math.max(0, Math.min(page, Math.max(0, (albums.size() - 1) / 6)));
        for (int i = page * 6; i < Math.min(albums.size(), page * 6 + 6); i++) {
            var album = albums.get(i);
            int y = top + 112 + (i - page * 6) * 27;
            // A check mark marks albums already holding the photo; the count is the number of
            // stored file names.
            button(left + 16, y, 384, (addPhoto != null && album.contains(addPhoto) ? "\u2713 " : "") + album.name + " (" + album.photos.size() + ")", false,
                    () -> {
                        if (addPhoto != null) {
                            String file = addPhoto.getFileName().toString();
                            if (album.photos.contains(file))
                                album.photos.remove(file);
                            else
                                album.photos.add(file);
                            save();
                        } else {
                            field_22787.method_1507(new ScreenshotGalleryScreen(this, album));
                        }
                    });
            // Rename reuses the shared name field; when it is blank, only a hint is shown.
            button(left + 408, y, 80, "Rename", false, () -> {
                if (!name.isBlank()) {
                    album.name = ScreenshotAlbums.cleanName(name);
                    name = "";
                    save();
                } else
                    status = "Enter a name in the field, then choose Rename.";
            });
            button(left + 496, y, 86, "Remove", false, () -> {
                albums.remove(album);
                save();
            });
        }
        button(left + 16, top + 300, 100, "Back", false, this::method_25419);
        button(left + 390, top + 300, 92, "Previous", false, () -> {
            page--;
            build();
        });
        button(left + 490, top + 300, 92, "Next", false, () -> {
            page++;
            build();
        });
    }

    private void save() {
        // build runs after busy is set, so all buttons are disabled until the write finishes.
        busy = true;
        status = "Saving...";
        build();
        // The list is copied so later edits do not change what the worker writes; the Album
        // objects inside are still shared.
        var snapshot = new ArrayList<>(albums);
        ScreenshotTools.IO.execute(() -> {
            try {
                ScreenshotAlbums.write(ScreenshotTools.directory(), snapshot);
                class_310.method_1551().execute(() -> {
                    busy = false;
                    status = addPhoto == null ? "Saved. Photos stay in the screenshot folder."
                            : "Album membership updated.";
                    if (!removed)
                        build();
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    busy = false;
                    status = "Could not save albums";
                    if (!removed)
                        build();
                });
            }
        });
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // alpha moves toward 1 while open and toward 0 after method_25419; the panel slides down
        // by up to 7 units as it fades.
        float alpha = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        if (closing && alpha == 0f) {
            field_22787.method_1507(parent);
            return;
        }
        offset = (1f - alpha) * 7f;
        // Backdrop alpha scales with the fade, up to 64 of 255.
        g.method_25294(0, 0, field_22789, field_22790, (int) (alpha * 64f) << 24 | 0xB0710);
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(0, offset);
        float old = UiOpacity.push(g, alpha);
        UiTheme.window(g, left, top, 600, 340);
        PixelStyle.text(g, addPhoto == null ? "Screenshots / Albums" : "Add or remove photo from albums",
                left + 16, top + 17, UiTheme.heading());
        PixelStyle.text(g, TextCache.trim(field_22793, status, 566), left + 16, top + 284, PixelStyle.MUTED);
        // Mouse y is divided by scale and then shifted by offset, matching the translate applied
        // before the widgets are drawn.
        super.method_25394(g, (int) (mx / scale), (int) (my / scale - offset), delta);
        UiOpacity.pop(g, old);
        g.method_51448().popMatrix();
    }

    @Override
    public boolean method_25402(class_11909 e, boolean twice) {
        // Clicks and drags are swallowed during the closing fade.
        return closing || super.method_25402(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - offset,
                e.comp_4800()), twice);
    }

    @Override
    public boolean method_25403(class_11909 e, double dx, double dy) {
        return closing || super.method_25403(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - offset,
                e.comp_4800()), dx / scale, dy / scale);
    }

    @Override
    public boolean method_25406(class_11909 e) {
        return super.method_25406(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - offset, e.comp_4800()));
    }

    @Override
    public void method_25432() {
        removed = true;
    }

    @Override
    public void method_25419() {
        // Only starts the fade; method_25394 switches to parent once alpha reaches zero.
        closing = true;
        motion.update(false, System.nanoTime(), MenuEffects.animated());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int x, int y, float delta) {
    }
}
