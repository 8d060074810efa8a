/*
 * Handles screenshot-saved chat messages. It finds the saved file in the message, can show an
 * animated corner preview with a thumbnail and OPEN/COPY/DELETE buttons, and can swap the message
 * for one whose click events trigger those actions. File work (thumbnail loading, clipboard copy,
 * opening, deleting) runs on the single IO thread, and results come back to the client thread
 * through Minecraft.execute. The static preview, afterPreview and OVERLAY state is shared between
 * rendering, clicks and those callbacks. Closing starts the overlay's exit, and finishPreview
 * later releases the texture and runs the deferred action.
 */
package eu.velredex.client.screenshots;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.jna.Platform;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.ScreenshotGalleryScreen;
import eu.velredex.client.ui.UiSounds;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFWNativeWin32;

public final class ScreenshotTools {
	/**
	 * One worker thread, so IO jobs run one at a time in submission order. The daemon flag keeps
	 * it from holding the JVM open.
	 */
	public static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Velredex screenshots");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Appended to each Texture's identifier so every thumbnail registers under its own id.
	 */
	private static int nextTexture;
	private static Texture preview;
	/**
	 * Action that waits for the preview's exit. finishPreview(true) runs it and
	 * finishPreview(false) drops it.
	 */
	private static Runnable afterPreview;
	private static final ScreenshotOverlay OVERLAY = new ScreenshotOverlay();
	/**
	 * BUTTON_LABELS and BUTTON_HITS are parallel arrays indexed by button position 0 to 2, and
	 * index 2 (DELETE) is drawn red.
	 */
	private static final String[] BUTTON_LABELS = { "OPEN", "COPY", "DELETE" };
	private static final ScreenshotOverlay.Hit[] BUTTON_HITS = { ScreenshotOverlay.Hit.OPEN, ScreenshotOverlay.Hit.COPY, ScreenshotOverlay.Hit.DELETE };
	private static final ScreenshotActions ACTIONS = new ScreenshotActions();

	private ScreenshotTools() {}

	public static Path directory() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
	}

	/**
	 * Runs on the client thread. If the feature is off or no path is found, the message passes
	 * through unchanged. Otherwise any current preview is finished, which runs its pending action,
	 * and replaced by a new one with a 360 thumbnail limit.
	 */
	public static void saved(Component message, Consumer<Component> callback) {
		Minecraft.getInstance().execute(() -> {
			Path file = findFile(message);
			if (!PixoClient.on("screenshot") || file == null) {
				callback.accept(message);
				return;
			}
			if (PixoClient.bool("screenshot", "preview")) {
				finishPreview(true);
				preview = new Texture(file, 360);
				OVERLAY.show(System.nanoTime());
			}
			callback.accept(PixoClient.bool("screenshot", "actions") ? ACTIONS.message(file) : message);
		});
	}

	/**
	 * Finds the screenshot path in the message: its own open-file click event first, then the translation arguments,
	 * then the siblings in order.
	 */
	private static Path findFile(Component message) {
		if (message.getStyle().getClickEvent() instanceof ClickEvent.OpenFile file) return Path.of(file.path());
		if (message.getContents() instanceof TranslatableContents translated) {
			for (Object arg : translated.getArgs())
				if (arg instanceof Component component) {
					Path p = findFile(component);
					if (p != null) return p;
				}
		}
		for (Component child : message.getSiblings()) {
			Path p = findFile(child);
			if (p != null) return p;
		}
		return null;
	}

	public static void preview(GuiGraphicsExtractor g) {
		preview(g, -1, -1);
	}

	/**
	 * Draws nothing unless preparePreview keeps the preview alive and it is visible.
	 * preparePreview also calls OVERLAY.update, which must run before the layout fields below are
	 * read.
	 */
	public static void preview(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (!preparePreview(g.guiWidth(), g.guiHeight()) || !previewVisible()) return;
		ScreenshotOverlay layout = OVERLAY;
		ScreenshotOverlay.Hit hover = layout.hit(mouseX, mouseY);
		g.nextStratum();
		int x = layout.x, y = layout.y;
		PixelStyle.box(g, x, y, layout.width, layout.height, PixelStyle.BG, PixelStyle.PURPLE);
		PixelStyle.text(g, "Screenshot saved", x + 4, y + 4, PixelStyle.WHITE);
		int closeX = x + layout.width - 16;
		if (hover == ScreenshotOverlay.Hit.CLOSE) PixelStyle.box(g, closeX, y + 2, 13, 13, PixelStyle.SURFACE, PixelStyle.GOLD);
		// Draws the close cross as two diagonals of five one-pixel squares. The second skips i ==
		// 2 because both diagonals meet there: closeX+4+2 and closeX+8-2 are both closeX+6 on row
		// y+8.
		for (int i = 0; i < 5; i++) {
			g.fill(closeX + 4 + i, y + 6 + i, closeX + 5 + i, y + 7 + i, 0xFFFF6565);
			if (i != 2) g.fill(closeX + 8 - i, y + 6 + i, closeX + 9 - i, y + 7 + i, 0xFFFF6565);
		}
		// Until the thumbnail is ready, this draws "Loading..." or the load error instead.
		preview.draw(g, x + 3, y + 17, layout.imageWidth, layout.imageHeight);
		for (int i = 0; i < 3; i++) {
			int bx = layout.buttonX(i), bw = layout.buttonWidth(i);
			PixelStyle.box(g, bx, layout.buttonY, bw, 14, PixelStyle.SURFACE, hover == BUTTON_HITS[i] ? PixelStyle.GOLD : PixelStyle.LINE);
			PixelStyle.center(g, BUTTON_LABELS[i], bx + bw / 2, layout.buttonY + 3, i == 2 ? 0xFFFF6565 : PixelStyle.WHITE);
		}
		// The grey track spans the image width, and the gold segment between barLeft and barRight
		// is drawn only when it is non-empty.
		g.fill(x + 3, y + layout.height - 5, x + 3 + layout.imageWidth, y + layout.height - 3, PixelStyle.LINE);
		if (layout.barRight > layout.barLeft) g.fill(layout.barLeft, y + layout.height - 5, layout.barRight, y + layout.height - 3, PixelStyle.GOLD);
	}

	/**
	 * Returns false when there is no preview. If the feature or preview option has been turned
	 * off, or OVERLAY.update returns false, the preview is finished and its pending action runs.
	 */
	private static boolean preparePreview(int width, int height) {
		if (preview == null) return false;
		if (!PixoClient.on("screenshot") || !PixoClient.bool("screenshot", "preview") || !OVERLAY.update(System.nanoTime(), width, height, preview.width, preview.height,
				PixoClient.text("screenshot", "corner"), MenuEffects.animated())) {
			finishPreview(true);
			return false;
		}
		return true;
	}

	private static boolean previewVisible() {
		Minecraft mc = Minecraft.getInstance();
		return (mc.screen == null || mc.screen instanceof ChatScreen) && !PixoClient.hideHudForDebug() && !mc.options.hideGui;
	}

	/**
	 * Clicks count only while chat is open. Any click on the overlay is consumed, even non-left
	 * buttons that do nothing, and a false result lets the click pass through.
	 */
	public static boolean previewClick(double x, double y, int button) {
		Minecraft mc = Minecraft.getInstance();
		if (!(mc.screen instanceof ChatScreen) || !previewVisible() || !preparePreview(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight())) return false;
		ScreenshotOverlay.Hit hit = OVERLAY.hit(x, y);
		if (hit == ScreenshotOverlay.Hit.NONE) return false;
		if (button != 0) return true;
		Path file = preview.file;
		switch (hit) {
		case CLOSE -> {
			closePreview(null);
			UiSounds.click();
		}
		case IMAGE -> {
			// The gallery opens only if the same chat screen is still showing once the exit has
			// finished.
			Screen parent = mc.screen;
			UiSounds.open();
			closePreview(() -> { if (mc.screen == parent) mc.setScreen(new ScreenshotGalleryScreen(parent, file)); });
		}
		case OPEN -> {
			UiSounds.click();
			// OPEN waits for the preview to close, COPY leaves the preview open, and DELETE closes
			// it and deletes at once.
			closePreview(() -> perform(file, ScreenshotActions.Kind.OPEN));
		}
		case COPY -> {
			UiSounds.click();
			perform(file, ScreenshotActions.Kind.COPY);
		}
		case DELETE -> {
			UiSounds.click();
			closePreview(null);
			perform(file, ScreenshotActions.Kind.DELETE);
		}
		default -> { }
		}
		return true;
	}

	/**
	 * With no preview, after runs immediately. During an exit already in progress, the new after
	 * is ignored and the first one is kept. Without animations the preview finishes right away.
	 */
	private static void closePreview(Runnable after) {
		if (preview == null) {
			if (after != null) after.run();
			return;
		}
		if (!OVERLAY.exiting) {
			afterPreview = after;
			OVERLAY.close(System.nanoTime());
		}
		if (!MenuEffects.animated()) finishPreview(true);
	}

	private static void finishPreview(boolean runAction) {
		if (preview != null) preview.close();
		preview = null;
		Runnable after = afterPreview;
		afterPreview = null;
		if (runAction && after != null) after.run();
	}

	/**
	 * Reads the full-size original file on the IO thread and puts it on the clipboard. The native window handle used
	 * as clipboard owner on Windows is looked up on the calling thread.
	 */
	public static void copy(Path file, Consumer<String> result) {
		// On other platforms the owner is 0.
		long owner = Platform.isWindows() ? GLFWNativeWin32.glfwGetWin32Window(Minecraft.getInstance().getWindow().handle()) : 0L;
		IO.execute(() -> {
			String status;
			try {
				BufferedImage image = ImageIO.read(file.toFile());
				if (image == null) throw new IOException("Cannot read image");
				ImageClipboard.copy(image, owner);
				status = "Image copied";
			} catch (Exception e) {
				// The exception's message becomes the status passed to result.
				status = e.getMessage();
				PixoClient.LOG.warn("Screenshot copy failed", e);
			}
			String message = status;
			// result is always called on the client thread.
			Minecraft.getInstance().execute(() -> result.accept(message));
		});
	}

	/**
	 * Handles click events of screenshot actions. Returns false for events that are not screenshot actions.
	 */
	public static boolean click(ClickEvent event) {
		if (!ScreenshotActions.owns(event)) return false;
		ScreenshotActions.Action action = ACTIONS.get(event);
		// ACTIONS no longer holds an entry for this event, so the click only reports that.
		if (action == null) {
			notice("Screenshot action is no longer available");
			return true;
		}
		perform(action.file(), action.kind());
		return true;
	}

	private static void perform(Path path, ScreenshotActions.Kind kind) {
		// Absolute and normalized, so later path comparisons match.
		Path file = path.toAbsolutePath().normalize();
		if (kind == ScreenshotActions.Kind.COPY) {
			copy(file, ScreenshotTools::notice);
			return;
		}
		if (kind == ScreenshotActions.Kind.DELETE) {
			delete(file, success -> notice((success ? "Screenshot deleted: " : "Screenshot unavailable: ") + file.getFileName()));
			return;
		}
		// Opens the file with the platform's default application once it is confirmed to still be a screenshot.
		IO.execute(() -> {
			try {
				requireScreenshot(file);
				Util.getPlatform().openFile(file.toFile());
			} catch (Exception e) {
				Minecraft.getInstance().execute(() -> notice("Screenshot unavailable: " + file.getFileName()));
			}
		});
	}

	/**
	 * Checks on the IO thread, right before deleting, that the file is a regular file (not a symbolic link) directly
	 * inside the real screenshot directory.
	 */
	public static void delete(Path path, Consumer<Boolean> result) {
		// Normalized here so the comparison with the preview's normalized path below can match.
		Path file = path.toAbsolutePath().normalize();
		IO.execute(() -> {
			try {
				requireScreenshot(file);
				Files.delete(file);
				// Runs on the client thread after a successful delete. If the preview shows the
				// deleted file, its pending action is cleared first, so nothing runs on the
				// deleted file.
				Minecraft.getInstance().execute(() -> {
					ACTIONS.remove(file);
					if (preview != null && preview.file.toAbsolutePath().normalize().equals(file)) {
						afterPreview = null;
						closePreview(null);
					}
					result.accept(true);
				});
			} catch (Exception e) {
				// Any failure, including the check in requireScreenshot, reports false.
				Minecraft.getInstance().execute(() -> result.accept(false));
			}
		});
	}

	private static void requireScreenshot(Path file) throws IOException {
		// NOFOLLOW_LINKS rejects symbolic links, and toRealPath throws if the file is gone. The
		// real parent must equal the real screenshot directory, so screenshots/sub/a.png fails
		// because its parent is sub.
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !file.toRealPath().getParent().equals(directory().toRealPath())) {
			throw new IOException("Screenshot no longer exists");
		}
	}

	private static void notice(String message) {
		Minecraft.getInstance().gui.getChat().addClientSystemMessage(Component.literal(message));
	}

	/**
	 * Drops the pending preview action instead of running it, forgets all action entries and stops
	 * the IO executor from accepting new jobs.
	 */
	public static void close() {
		finishPreview(false);
		ACTIONS.clear();
		IO.shutdown();
	}

	/**
	 * A thumbnail is read on the IO thread, then copied into a NativeImage and registered on the
	 * client thread. closed is volatile because the IO thread reads it, and it is checked at each
	 * stage so a texture closed during loading never registers.
	 */
	public static final class Texture implements AutoCloseable {
		public final Path file;
		/**
		 * nextTexture++ runs on each construction, so ids count up without repeats.
		 */
		private final Identifier id = Identifier.fromNamespaceAndPath("velredex", "screenshot/" + nextTexture++);
		public int width, height;
		public String error;
		private boolean ready;
		private volatile boolean closed;

		public Texture(Path path, int maximum) {
			this.file = path;
			IO.execute(() -> {
				try {
					if (closed) return;
					// ImageFiles.thumbnail receives maximum as its size limit.
					BufferedImage image = ImageFiles.thumbnail(path, maximum);
					if (closed) return;
					Minecraft.getInstance().execute(() -> {
						if (closed) return;
						width = image.getWidth();
						height = image.getHeight();
						NativeImage pixels = new NativeImage(width, height, false);
						for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) pixels.setPixel(x, y, image.getRGB(x, y));
						// ready is set only after registration, so draw never blits an
						// unregistered id.
						Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Screenshot thumbnail", pixels));
						ready = true;
					});
				} catch (Exception e) {
					// Any exception in loading leaves ready false and sets error on the client
					// thread.
					Minecraft.getInstance().execute(() -> error = "Cannot load image");
				}
			});
		}

		public boolean ready() {
			return ready;
		}

		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
			// Samples the whole width by height texture and scales it into the w by h rectangle.
			if (ready) g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0.0F, 0.0F, w, h, width, height, width, height);
			else PixelStyle.center(g, error == null ? "Loading..." : error, x + w / 2, y + h / 2, PixelStyle.MUTED);
		}

		@Override
		public void close() {
			closed = true;
			// Only a registered texture is released, and clearing ready makes draw fall back to
			// text.
			if (ready) Minecraft.getInstance().getTextureManager().release(id);
			ready = false;
		}
	}
}
