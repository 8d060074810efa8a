/*
 * Handles saved screenshots. It finds the file path inside the save message, can replace that
 * message with ScreenshotActions buttons, and can show an animated preview overlay with a
 * thumbnail and OPEN, COPY, DELETE and close controls. Reading, copying, opening and deleting
 * files run on the single IO thread. Their results are sent back to the client thread through
 * execute. The static preview and afterPreview fields are shared: closePreview starts the exit
 * animation and stores an action, and finishPreview disposes the texture and then runs that
 * action.
 */
package eu.velredex.client.screenshots;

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

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFWNativeWin32;

public final class ScreenshotTools {
    /**
     * With one thread, thumbnail loads, copies and deletes run in the order they were submitted.
     * As a daemon thread, it does not keep the JVM alive.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Velredex screenshots");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented in each Texture's field initializer, so every texture gets its own id,
     * "screenshot/0", "screenshot/1" and so on.
     */
    private static int nextTexture;
    private static Texture preview;
    /**
     * Deferred work run by finishPreview once the preview is gone.
     */
    private static Runnable afterPreview;
    private static final ScreenshotOverlay OVERLAY = new ScreenshotOverlay();
    /**
     * Parallel to BUTTON_HITS: index i's label belongs to hit i, and index 2 (DELETE) is drawn
     * red.
     */
    private static final String[] BUTTON_LABELS = {"OPEN", "COPY", "DELETE"};
    private static final ScreenshotOverlay.Hit[] BUTTON_HITS = {
            ScreenshotOverlay.Hit.OPEN,
            ScreenshotOverlay.Hit.COPY,
            ScreenshotOverlay.Hit.DELETE
    };
    private static final ScreenshotActions ACTIONS = new ScreenshotActions();

    public static Path directory() {
        return class_310.method_1551().field_1697.toPath().resolve("screenshots");
    }

    public static void saved(class_2561 base, Consumer<class_2561> send) {
        // Runs on the client thread because it replaces the shared preview state.
        class_310.method_1551().execute(() -> {
            Path file = findFile(base);
            // When the feature is off or no path is found, the original message is passed on
            // unchanged.
            if (!PixoClient.on("screenshot") || file == null) {
                send.accept(base);
                return;
            }
            if (PixoClient.bool("screenshot", "preview")) {
                // Disposes any previous preview and runs its pending action before the new
                // thumbnail, capped by the 360 argument, replaces it.
                finishPreview(true);
                preview = new Texture(file, 360);
                OVERLAY.show(System.nanoTime());
            }
            send.accept(PixoClient.bool("screenshot", "actions") ? ACTIONS.message(file) : base);
        });
    }

    /**
     * Depth-first search for a path. First the component's own click event, when it is a
     * class_10607, supplies comp_3504. Then translated arguments are searched, then siblings. The
     * first non-null result wins, and null means none was found.
     */
    private static Path findFile(class_2561 component) {
        if (component.method_10866().method_10970() instanceof class_2558.class_10607 open) {
            return Path.of(open.comp_3504());
        }
        if (component.method_10851() instanceof class_2588 translated) {
            for (Object argument : translated.method_11023()) {
                if (argument instanceof class_2561 nested) {
                    Path nestedFile = findFile(nested);
                    if (nestedFile != null) return nestedFile;
                }
            }
        }
        for (class_2561 sibling : component.method_10855()) {
            Path siblingFile = findFile(sibling);
            if (siblingFile != null) return siblingFile;
        }
        return null;
    }

    public static void preview(class_332 graphics) {
        // Passes -1, -1 as the mouse position when no pointer is given.
        preview(graphics, -1, -1);
    }

    public static void preview(class_332 graphics, int mouseX, int mouseY) {
        // preparePreview also advances the overlay animation and may dispose the preview, so it
        // must run before anything reads preview.
        if (!preparePreview(graphics.method_51421(), graphics.method_51443()) || !previewVisible()) return;
        ScreenshotOverlay layout = OVERLAY;
        ScreenshotOverlay.Hit hit = layout.hit(mouseX, mouseY);
        graphics.method_71048();
        int x = layout.x;
        int y = layout.y;
        PixelStyle.box(graphics, x, y, layout.width, layout.height, PixelStyle.BG, PixelStyle.PURPLE);
        PixelStyle.text(graphics, "Screenshot saved", x + 4, y + 4, PixelStyle.WHITE);
        // The close box sits 16 pixels in from the right edge. The loop plots an X from one-pixel
        // rectangles: one stroke starts at close+4 going down-right, the other at close+8 going
        // down-left. At i=2 both reach (close+6, y+8), so the second stroke skips it.
        int close = x + layout.width - 16;
        if (hit == ScreenshotOverlay.Hit.CLOSE) PixelStyle.box(graphics, close, y + 2, 13, 13, PixelStyle.SURFACE, PixelStyle.GOLD);
        for (int i = 0; i < 5; i++) {
            graphics.method_25294(close + 4 + i, y + 6 + i, close + 5 + i, y + 7 + i, 0xFFFF6565);
            if (i != 2) graphics.method_25294(close + 8 - i, y + 6 + i, close + 9 - i, y + 7 + i, 0xFFFF6565);
        }
        preview.draw(graphics, x + 3, y + 17, layout.imageWidth, layout.imageHeight);
        for (int i = 0; i < 3; i++) {
            int buttonX = layout.buttonX(i);
            int buttonWidth = layout.buttonWidth(i);
            PixelStyle.box(graphics, buttonX, layout.buttonY, buttonWidth, 14, PixelStyle.SURFACE,
                    hit == BUTTON_HITS[i] ? PixelStyle.GOLD : PixelStyle.LINE);
            PixelStyle.center(graphics, BUTTON_LABELS[i], buttonX + buttonWidth / 2, layout.buttonY + 3,
                    i == 2 ? 0xFFFF6565 : PixelStyle.WHITE);
        }
        // The full-width track sits under the image, and the gold fill between barLeft and
        // barRight is drawn only when it is non-empty.
        graphics.method_25294(
                x + 3,
                y + layout.height - 5,
                x + 3 + layout.imageWidth,
                y + layout.height - 3,
                PixelStyle.LINE
        );
        if (layout.barRight > layout.barLeft) graphics.method_25294(
                layout.barLeft,
                y + layout.height - 5,
                layout.barRight,
                y + layout.height - 3,
                PixelStyle.GOLD
        );
    }

    /**
     * Returns true only when a preview exists, the screenshot and preview settings are on and
     * OVERLAY.update reports it still active. Otherwise it tears the preview down at once, running
     * any pending action, so switching a setting off mid-display closes it.
     */
    private static boolean preparePreview(int screenWidth, int screenHeight) {
        if (preview == null) return false;
        if (PixoClient.on("screenshot") && PixoClient.bool("screenshot", "preview") && OVERLAY.update(
                System.nanoTime(),
                screenWidth,
                screenHeight,
                preview.width,
                preview.height,
                PixoClient.text("screenshot", "corner"),
                MenuEffects.animated()
        )) return true;
        finishPreview(true);
        return false;
    }

    private static boolean previewVisible() {
        class_310 client = class_310.method_1551();
        // Shown only with no screen open or a class_408 screen, and only while neither the debug
        // hide nor field_1842 is active.
        return (client.field_1755 == null || client.field_1755 instanceof class_408)
                && !PixoClient.hideHudForDebug()
                && !client.field_1690.field_1842;
    }

    /**
     * Only handles clicks while a class_408 screen is open. A miss returns false so the click
     * passes on. Any hit is consumed, but non-left buttons do nothing.
     */
    public static boolean previewClick(double mouseX, double mouseY, int button) {
        class_310 client = class_310.method_1551();
        if (!(client.field_1755 instanceof class_408) || !previewVisible()
                || !preparePreview(client.method_22683().method_4486(), client.method_22683().method_4502())) return false;
        ScreenshotOverlay.Hit hit = OVERLAY.hit(mouseX, mouseY);
        if (hit == ScreenshotOverlay.Hit.NONE) return false;
        if (button != 0) return true;
        // Captured now because finishPreview later sets preview to null.
        Path file = preview.file;
        switch (hit) {
            case CLOSE -> {
                closePreview(null);
                UiSounds.click();
            }
            case IMAGE -> {
                class_437 parent = client.field_1755;
                UiSounds.open();
                // The gallery opens only if the same screen is still showing after the exit
                // animation.
                closePreview(() -> { if (client.field_1755 == parent) client.method_1507(new ScreenshotGalleryScreen(parent, file)); });
            }
            case OPEN -> {
                UiSounds.click();
                // OPEN waits until the overlay has closed, COPY leaves it open, and DELETE closes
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
            default -> {}
        }
        return true;
    }

    /**
     * With no preview, the action runs immediately. During an exit already in progress, the first
     * stored action is kept and the new one is not stored. Without animation, the preview finishes
     * here and the stored action runs.
     */
    private static void closePreview(Runnable action) {
        if (preview == null) {
            if (action != null) action.run();
            return;
        }
        if (!OVERLAY.exiting) {
            afterPreview = action;
            OVERLAY.close(System.nanoTime());
        }
        if (!MenuEffects.animated()) finishPreview(true);
    }

    /**
     * close() passes false, so shutdown never runs deferred work.
     */
    private static void finishPreview(boolean runAction) {
        if (preview != null) preview.close();
        preview = null;
        Runnable action = afterPreview;
        afterPreview = null;
        if (runAction && action != null) action.run();
    }

    public static void copy(Path path, Consumer<String> result) {
        // The native window handle is looked up only on Windows, otherwise it is 0, and it is read
        // before the task is queued.
        long window = Platform.isWindows()
                ? GLFWNativeWin32.glfwGetWin32Window(class_310.method_1551().method_22683().method_4490())
                : 0L;
        IO.execute(() -> {
            String message;
            try {
                BufferedImage image = ImageIO.read(path.toFile());
                // ImageIO.read returns null when no reader accepts the file, so that case reports
                // through the same catch.
                if (image == null) throw new IOException("Cannot read image");
                ImageClipboard.copy(image, window);
                message = "Image copied";
            } catch (Exception error) {
                message = error.getMessage();
                PixoClient.LOG.warn("Screenshot copy failed", error);
            }
            // Copied into an effectively final local so the lambda can capture it.
            String feedback = message;
            class_310.method_1551().execute(() -> result.accept(feedback));
        });
    }

    /**
     * Foreign events return false so other handlers see them. Owned events return true even when
     * their mapping was evicted, and a notice is shown instead.
     */
    public static boolean click(class_2558 event) {
        if (!ScreenshotActions.owns(event)) return false;
        ScreenshotActions.Action action = ACTIONS.get(event);
        if (action == null) {
            notice("Screenshot action is no longer available");
            return true;
        }
        perform(action.file(), action.kind());
        return true;
    }

    private static void perform(Path path, ScreenshotActions.Kind kind) {
        Path file = path.toAbsolutePath().normalize();
        if (kind == ScreenshotActions.Kind.COPY) {
            copy(file, ScreenshotTools::notice);
            return;
        }
        if (kind == ScreenshotActions.Kind.DELETE) {
            delete(file, success -> notice((success
                    ? "Screenshot deleted: "
                    : "Screenshot unavailable: ")
                    + file.getFileName()));
            return;
        }
        // OPEN validates the file on the IO thread and hands it to
        // class_156.method_668().method_672. Any failure becomes an "unavailable" notice on the
        // client thread.
        IO.execute(() -> {
            try {
                requireScreenshot(file);
                class_156.method_668().method_672(file.toFile());
            } catch (Exception ignored) {
                class_310.method_1551().execute(() -> notice("Screenshot unavailable: " + file.getFileName()));
            }
        });
    }

    /**
     * Any exception, including a failed requireScreenshot, reports false. On success, and back on
     * the client thread, the file's chat actions are dropped and a preview showing that file is
     * closed.
     */
    public static void delete(Path path, Consumer<Boolean> result) {
        Path file = path.toAbsolutePath().normalize();
        IO.execute(() -> {
            try {
                requireScreenshot(file);
                Files.delete(file);
                class_310.method_1551().execute(() -> {
                    ACTIONS.remove(file);
                    if (preview != null && preview.file.toAbsolutePath().normalize().equals(file)) {
                        // Cleared first so no pending action runs against the deleted file.
                        afterPreview = null;
                        closePreview(null);
                    }
                    result.accept(true);
                });
            } catch (Exception ignored) {
                class_310.method_1551().execute(() -> result.accept(false));
            }
        });
    }

    /**
     * The path must be a regular file that is not a symlink, and its real parent must equal the
     * real screenshots directory. A file in a subfolder of screenshots fails, and toRealPath
     * throws if either path is missing.
     */
    private static void requireScreenshot(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || !file.toRealPath().getParent().equals(directory().toRealPath())) {
            throw new IOException("Screenshot no longer exists");
        }
    }

    private static void notice(String text) {
        class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470(text));
    }

    public static void close() {
        finishPreview(false);
        ACTIONS.clear();
        // Clears state before stopping the executor; queued tasks may still finish.
        IO.shutdown();
    }

    /**
     * Loads a thumbnail on the IO thread and registers it as a texture on the client thread.
     * closed is volatile because the IO thread reads it, and it is checked at each stage, so
     * closing before loading ends skips registration.
     */
    public static final class Texture implements AutoCloseable {
        public final Path file;
        private final class_2960 id = class_2960.method_60655("velredex", "screenshot/" + nextTexture++);
        public int width;
        public int height;
        public String error;
        private boolean ready;
        private volatile boolean closed;

        public Texture(Path file, int maximum) {
            this.file = file;
            IO.execute(() -> {
                try {
                    if (closed) return;
                    BufferedImage image = ImageFiles.thumbnail(file, maximum);
                    if (closed) return;
                    class_310.method_1551().execute(() -> {
                        if (closed) return;
                        width = image.getWidth();
                        height = image.getHeight();
                        // Copies pixels one by one from getRGB into the class_1011 image.
                        class_1011 pixels = new class_1011(width, height, false);
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) pixels.method_61941(x, y, image.getRGB(x, y));
                        }
                        class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "Screenshot thumbnail", pixels));
                        ready = true;
                    });
                } catch (Exception error) {
                    class_310.method_1551().execute(() -> this.error = "Cannot load image");
                }
            });
        }

        public boolean ready() {
            return ready;
        }

        public void draw(class_332 graphics, int x, int y, int width, int height) {
            // When ready, the whole texture is stretched into the box; otherwise the box is
            // centred with "Loading..." or the error text.
            if (ready) graphics.method_25302(class_10799.field_56883, id, x, y, 0.0F, 0.0F, width, height, this.width, this.height, this.width, this.height);
            else PixelStyle.center(graphics, error == null ? "Loading..." : error, x + width / 2, y + height / 2, PixelStyle.MUTED);
        }

        @Override
        public void close() {
            closed = true;
            // Unregisters only what was registered. An unfinished load is stopped by the closed
            // flag instead.
            if (ready) {
                class_310.method_1551().method_1531().method_4615(id);
                ready = false;
            }
        }
    }

    private ScreenshotTools() {
    }
}
