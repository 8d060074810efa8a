/*
 * Shows a modal list of screenshot albums. It reads them and writes them on the ScreenshotTools.IO
 * executor and applies each result back on the client thread through Minecraft.execute. When built
 * with a photo path, clicking an album toggles that photo's membership; without one, clicking
 * opens the album's gallery. Creating, renaming, removing and toggling all go through save(),
 * which calls build() to rebuild every widget with buttons disabled while busy. Closing plays a
 * fade-out and only then returns to the parent screen.
 */
package eu.velredex.client.ui;

import eu.velredex.client.screenshots.ScreenshotAlbums;
import eu.velredex.client.screenshots.ScreenshotTools;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ScreenshotAlbumsScreen extends Screen {
    private final Screen parent;
    private final Path addPhoto;
    /**
     * Stays empty until load() succeeds, then holds the list that was read, which create and
     * remove change in place.
     */
    private List<ScreenshotAlbums.Album> albums = List.of();
    private String name = "";
    private String status = "Loading albums...";
    private int left;
    private int top;
    private int page;
    private float scale;
    private float offset;
    /**
     * Starts true, so every button built before the first read finishes is inactive; a failed read
     * leaves it true.
     */
    private boolean busy = true;
    /**
     * init runs again on every resize, so this keeps the albums from being read more than once.
     */
    private boolean loaded;
    private boolean closing;
    /**
     * Background callbacks check this and skip build() once the screen is no longer shown.
     */
    private boolean removed;
    private final Transition motion = new Transition(170);

    public ScreenshotAlbumsScreen(Screen parent, Path addPhoto) {
        super(Component.literal("Screenshot albums"));
        this.parent = parent;
        this.addPhoto = addPhoto;
    }

    @Override
    public void added() {
        motion.reset();
        // Starts the 170 ms fade-in from zero each time the screen is added.
        motion.update(true, System.nanoTime(), MenuEffects.animated());
    }

    @Override
    protected void init() {
        removed = false;
        // Widgets and drawing use unscaled modal coordinates from left and top; the pose scale and
        // mouse mapping convert them to screen space.
        ModalMetrics metrics = ModalMetrics.of(this.width, this.height);
        scale = metrics.scale();
        left = metrics.left();
        top = metrics.top();
        build();
        if (!loaded) load();
    }

    private void load() {
        loaded = true;
        // The disk read runs off the client thread, and its result is handed back through
        // Minecraft.execute before any field is changed.
        ScreenshotTools.IO.execute(() -> {
            try {
                List<ScreenshotAlbums.Album> read = ScreenshotAlbums.read(ScreenshotTools.directory());
                Minecraft.getInstance().execute(() -> {
                    albums = read;
                    busy = false;
                    status = "";
                    if (!removed) build();
                });
            } catch (Exception exception) {
                Minecraft.getInstance().execute(() -> {
                    // Leaving busy true keeps every button disabled after a failed read; only the
                    // status text changes.
                    busy = true;
                    status = "Could not read albums. Metadata was preserved.";
                });
            }
        });
    }

    private void button(int x, int y, int w, String label, boolean accent, Runnable action) {
        PixelButton button = addRenderableWidget(new PixelButton(x, y, w, 22, label, accent, action));
        button.active = !busy;
    }

    private void build() {
        // Widgets are recreated on every build, so the typed text survives only through the name
        // field restored below.
        clearWidgets();
        addRenderableWidget(new PixelIconButton(left + 572, top + 12, 18, 18, "Close", this::onClose));
        button(left + 16, top + 42, 92, "Photos", false, () -> minecraft.setScreen(parent));
        button(left + 114, top + 42, 92, "Albums", true, () -> {});

        EditBox input = new EditBox(font, left + 16, top + 78, 442, 22, Component.literal("Album name"));
        input.setMaxLength(48);
        input.setValue(name);
        input.setHint(Component.literal("New album name..."));
        // Keeps name in step with the box so Create and Rename can read it and a rebuild does not
        // lose the text.
        input.setResponder(value -> name = value);
        addRenderableWidget(input);
        button(left + 466, top + 78, 116, "Create album", true, () -> {
            // Blank names are ignored, and no more than 128 albums can be created.
            if (name.isBlank() || albums.size() >= 128) return;
            ScreenshotAlbums.Album album = new ScreenshotAlbums.Album();
            album.name = ScreenshotAlbums.cleanName(name);
            // Only the file name is stored, and membership checks compare against that name.
            if (addPhoto != null) album.photos.add(addPhoto.getFileName().toString());
            albums.add(album);
            name = "";
            save();
        });

        int perPage = 6;
        // Clamps the page to the last full or partial page. With 13 albums, (13 - 1) / 6 = 2 gives
        // pages 0 to 2. With none, -1 / 6 truncates to 0.
        page = Math.max(0, Math.min(page, Math.max(0, (albums.size() - 1) / perPage)));
        for (int index = page * perPage; index < Math.min(albums.size(), page * perPage + perPage); index++) {
            ScreenshotAlbums.Album album = albums.get(index);
            // Each row sits 27 pixels below the one before, starting under the name field.
            int y = top + 112 + (index - page * perPage) * 27;
            button(left + 16, y, 384, (addPhoto != null && album.contains(addPhoto) ? "✓ " : "") + album.name + " (" + album.photos.size() + ")", false, () -> {
                if (addPhoto != null) {
                    String file = addPhoto.getFileName().toString();
                    // Clicking the row toggles the photo: it is removed if present, otherwise
                    // added.
                    if (album.photos.contains(file)) album.photos.remove(file);
                    else album.photos.add(file);
                    save();
                } else minecraft.setScreen(new ScreenshotGalleryScreen(this, album));
            });
            // Rename takes its new name from the shared input field, not from a field on the row.
            button(left + 408, y, 80, "Rename", false, () -> {
                if (!name.isBlank()) {
                    album.name = ScreenshotAlbums.cleanName(name);
                    name = "";
                    save();
                } else status = "Enter a name in the field, then choose Rename.";
            });
            button(left + 496, y, 86, "Remove", false, () -> {
                albums.remove(album);
                save();
            });
        }
        button(left + 16, top + 300, 100, "Back", false, this::onClose);
        // page can go below zero or past the end here, and the clamp in build() pulls it back into
        // range.
        button(left + 390, top + 300, 92, "Previous", false, () -> { page--; build(); });
        button(left + 490, top + 300, 92, "Next", false, () -> { page++; build(); });
    }

    private void save() {
        // Disables the buttons before the write is queued, so a second change cannot start while
        // one is being saved.
        busy = true;
        status = "Saving...";
        build();
        // This is a shallow copy: the IO thread gets its own list, but the Album objects are
        // shared with the screen.
        List<ScreenshotAlbums.Album> snapshot = new ArrayList<>(albums);
        ScreenshotTools.IO.execute(() -> {
            try {
                ScreenshotAlbums.write(ScreenshotTools.directory(), snapshot);
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    status = addPhoto == null
                            ? "Saved. Photos stay in the screenshot folder."
                            : "Album membership updated.";
                    if (!removed) build();
                });
            } catch (Exception exception) {
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    status = "Could not save albums";
                    if (!removed) build();
                });
            }
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Alpha moves toward 1 while open and toward 0 while closing; the parent screen is set
        // only when it reaches 0.
        float alpha = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        if (closing && alpha == 0.0F) { minecraft.setScreen(parent); return; }
        // The modal slides down by up to 7 pixels as it fades in or out.
        offset = (1.0F - alpha) * 7.0F;
        // Tint alpha runs from 0 to 64 and is shifted into the top byte above the fixed RGB.
        graphics.fill(0, 0, width, height, (int) (alpha * 64.0F) << 24 | 0x0B0710);
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(0.0F, offset);
        float previous = UiOpacity.push(graphics, alpha);
        UiTheme.window(graphics, left, top, 600, 340);
        PixelStyle.text(graphics, addPhoto == null ? "Screenshots / Albums" : "Add or remove photo from albums", left + 16, top + 17, UiTheme.heading());
        PixelStyle.text(graphics, TextCache.trim(font, status, 566), left + 16, top + 284, PixelStyle.MUTED);
        // Hover positions are mapped the same way as click events, so highlights match what was
        // clicked.
        super.extractRenderState(graphics, (int) (mouseX / scale), (int) (mouseY / scale - offset), delta);
        UiOpacity.pop(graphics, previous);
        graphics.pose().popMatrix();
    }
    // Mouse events are mapped into the scaled, slid-in modal space before reaching the widgets.
    @Override public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { return closing || super.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()), doubleClick); }
    @Override public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) { return closing || super.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()), dx / scale, dy / scale); }
    /**
     * Unlike click and drag, release is passed on while closing.
     */
    @Override public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { return super.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo())); }
    @Override
    public boolean isPauseScreen() { return false; }
    @Override public void removed() { removed = true; }
    @Override
    public void onClose() { closing = true; motion.update(false, System.nanoTime(), MenuEffects.animated()); }
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
}
