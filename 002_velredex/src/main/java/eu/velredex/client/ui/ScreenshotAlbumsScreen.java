/*
 * Lists screenshot albums six per page, reading and writing them on the ScreenshotTools.IO
 * executor while edits happen on the client thread. Without a photo, an album row opens its
 * gallery; with one, the row toggles that file name in the album and saves. Each IO completion
 * returns to the client thread, updates busy and status, and rebuilds widgets unless the screen
 * was removed. Closing plays a fade and slide, and switches to the parent only once the fade
 * reaches zero.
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
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Metadata-only screenshot albums; with a photo given, toggles that photo's membership. */
public final class ScreenshotAlbumsScreen extends Screen {
	private final Screen parent;
	private final Path addPhoto;
	private List<ScreenshotAlbums.Album> albums = List.of();
	private String name = "", status = "Loading albums...";
	/**
	 * loaded keeps the album read to a single run across re-inits. removed stops async completions
	 * from rebuilding widgets of a screen that is no longer shown.
	 */
	private int left, top, page; private float scale, offset; private boolean busy = true, loaded, closing, removed;
	private final Transition motion = new Transition(170L);

	public ScreenshotAlbumsScreen(Screen parent, Path addPhoto) { super(Component.literal("Screenshot albums")); this.parent = parent; this.addPhoto = addPhoto; }
	/**
	 * Restarts the fade-in from zero.
	 */
	public void added() { motion.reset(); motion.update(true, System.nanoTime(), MenuEffects.animated()); }
	@Override protected void init() {
		removed = false;
		// build discards and recreates all widgets from the current fields.
		var metrics = ModalMetrics.of(width, height); scale = metrics.scale(); left = metrics.left(); top = metrics.top(); build();
		if (!loaded) load();
	}
	private void load() {
		loaded = true; ScreenshotTools.IO.execute(() -> {
			try { var found = ScreenshotAlbums.read(ScreenshotTools.directory()); Minecraft.getInstance().execute(() -> { albums = found; busy = false; status = ""; if (!removed) build(); }); }
			catch (Exception e) { Minecraft.getInstance().execute(() -> { busy = true; status = "Could not read albums. Metadata was preserved."; }); }
		});
	}
	/**
	 * Only widgets made here follow busy; the close icon and name field stay usable.
	 */
	private void button(int x, int y, int w, String text, boolean primary, Runnable action) { var widget = addRenderableWidget(new PixelButton(x, y, w, 22, text, primary, action)); widget.active = !busy; }
	private void build() {
		clearWidgets(); addRenderableWidget(new PixelIconButton(left + 572, top + 12, 18, 18, "Close", this::onClose));
		button(left + 16, top + 42, 92, "Photos", false, () -> minecraft.gui.setScreen(parent));
		button(left + 114, top + 42, 92, "Albums", true, () -> {});
		var input = new EditBox(font, left + 16, top + 78, 442, 22, Component.literal("Album name")); input.setMaxLength(48); input.setValue(name); input.setHint(Component.literal("New album name...")); input.setResponder(v -> name = v); addRenderableWidget(input);
		button(left + 466, top + 78, 116, "Create album", true, () -> {
			// Blank names are ignored and the list is capped at 128 albums.
			if (name.isBlank() || albums.size() >= 128) return;
			var created = new ScreenshotAlbums.Album(); created.name = ScreenshotAlbums.cleanName(name); if (addPhoto != null) created.photos.add(addPhoto.getFileName().toString()); albums.add(created); name = ""; save();
		});
		// Clamps the page after Previous or Next moves it freely. For example, 13 albums give a
		// last page of 2, so page 5 becomes 2, and an empty list gives page 0.
		page = Math.max(0, Math.min(page, Math.max(0, (albums.size() - 1) / 6)));
		for (var i = page * 6; i < Math.min(albums.size(), page * 6 + 6); i++) {
			var album = albums.get(i); var y = top + 112 + (i - page * 6) * 27;
			button(left + 16, y, 384, (addPhoto != null && album.contains(addPhoto) ? "\u2713 " : "") + album.name + " (" + album.photos.size() + ")", false, () -> {
				// Membership is stored by file name only, so adding and removing compare names,
				// not full paths.
				if (addPhoto != null) { var target = addPhoto.getFileName().toString(); if (album.photos.contains(target)) album.photos.remove(target); else album.photos.add(target); save(); }
				else minecraft.gui.setScreen(new ScreenshotGalleryScreen(this, album));
			});
			// Rename reuses the shared name field; with it blank, only a hint is shown.
			button(left + 408, y, 80, "Rename", false, () -> { if (!name.isBlank()) { album.name = ScreenshotAlbums.cleanName(name); name = ""; save(); } else status = "Enter a name in the field, then choose Rename."; });
			button(left + 496, y, 86, "Remove", false, () -> { albums.remove(album); save(); });
		}
		button(left + 16, top + 300, 100, "Back", false, this::onClose); button(left + 390, top + 300, 92, "Previous", false, () -> { page--; build(); }); button(left + 490, top + 300, 92, "Next", false, () -> { page++; build(); });
	}
	private void save() {
		// Copies the list, not the album objects, so the writer sees a fixed set of albums.
		busy = true; status = "Saving..."; build(); var snapshot = new ArrayList<>(albums);
		ScreenshotTools.IO.execute(() -> {
			try { ScreenshotAlbums.write(ScreenshotTools.directory(), snapshot); Minecraft.getInstance().execute(() -> { busy = false; status = addPhoto == null ? "Saved. Photos stay in the screenshot folder." : "Album membership updated."; if (!removed) build(); }); }
			catch (Exception e) { Minecraft.getInstance().execute(() -> { busy = false; status = "Could not save albums"; if (!removed) build(); }); }
		});
	}
	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		var alpha = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
		// The parent screen is set only after the fade-out has fully finished.
		if (closing && alpha == 0F) { minecraft.gui.setScreen(parent); return; }
		// Tint alpha goes up to 64 and the panel slides down by up to 7 units as it fades.
		offset = (1F - alpha) * 7F; g.fill(0, 0, width, height, (int) (alpha * 64F) << 24 | 0xB0710); g.pose().pushMatrix(); g.pose().scale(scale, scale); g.pose().translate(0F, offset); var old = UiOpacity.push(g, alpha);
		UiTheme.window(g, left, top, 600, 340); PixelStyle.text(g, addPhoto == null ? "Screenshots / Albums" : "Add or remove photo from albums", left + 16, top + 17, UiTheme.heading()); PixelStyle.text(g, TextCache.trim(font, status, 566), left + 16, top + 284, PixelStyle.MUTED);
		super.extractRenderState(g, (int) (mx / scale), (int) (my / scale - offset), delta); UiOpacity.pop(g, old); g.pose().popMatrix();
	}
	@Override public boolean isPauseScreen() { return false; }
	@Override public void onClose() { closing = true; motion.update(false, System.nanoTime(), MenuEffects.animated()); }
	@Override public void removed() { removed = true; }
	@Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {}
	/**
	 * While closing, clicks are swallowed; otherwise they are mapped into the scaled, slid
	 * coordinate space.
	 */
	@Override public boolean mouseClicked(MouseButtonEvent e, boolean consumed) { return closing || super.mouseClicked(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo()), consumed); }
	@Override public boolean mouseDragged(MouseButtonEvent e, double x, double y) { return closing || super.mouseDragged(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo()), x / scale, y / scale); }
	@Override public boolean mouseReleased(MouseButtonEvent e) { return super.mouseReleased(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo())); }
}
