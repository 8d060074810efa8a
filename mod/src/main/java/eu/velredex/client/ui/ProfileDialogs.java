/*
 * Runs native open and save dialogs for profile JSON files on a single background thread, reading
 * or writing the file there as well. choose guards against a second dialog with a static flag,
 * starts the dialog, and reports back on the client thread: an imported document goes to the
 * imported callback, and every other outcome goes to status as a message. Exports may not
 * overwrite profiles.json in the default directory.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonObject;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ProfileTransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Native file dialogs run off the render thread and perform all file I/O there too. */
final class ProfileDialogs {
    /**
     * Only touched on the client thread: set in choose and cleared in the task posted back through
     * minecraft.execute.
     */
    private static boolean busy;

    private ProfileDialogs() {
    }

    static void choose(String name, JsonObject export, Consumer<ProfileTransfer.Document> imported,
                       Consumer<String> status) {
        if (busy) {
            status.accept("A profile dialog is already open");
            return;
        }
        busy = true;
        Minecraft minecraft = Minecraft.getInstance();
        // Both dialogs open in this directory, and the profiles.json guard below compares against
        // it.
        Path directory = minecraft.gameDirectory.toPath().resolve("config/velredex-test").toAbsolutePath();
        status.accept(export == null ? "Choose a profile to import..." : "Choose where to export...");

        Worker.IO.execute(() -> {
            ProfileTransfer.Document document = null;
            String message = "Cancelled";
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filter = stack.pointers(stack.UTF8("*.json"));
                // The filter pattern lives on the MemoryStack, which stays valid until the try
                // block exits, after the dialog call returns; a null path means the user
                // cancelled, so message stays "Cancelled".
                String path = export == null
                        ? TinyFileDialogs.tinyfd_openFileDialog("Import Velredex profile", directory + "/",
                        filter, "Velredex profile (*.json)", false)
                        : TinyFileDialogs.tinyfd_saveFileDialog("Export Velredex profile",
                        directory.resolve(name + ".json").toString(), filter, "Velredex profile (*.json)");
                if (path != null) {
                    Path file = Path.of(path).toAbsolutePath().normalize();
                    if (export == null) {
                        document = ProfileTransfer.read(file);
                        message = "Profile imported";
                    } else {
                        // Adds ".json" when the chosen name lacks it in any letter case, so "work"
                        // becomes "work.json" while "Work.JSON" is kept as is.
                        boolean append = !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
                        if (append) file = file.resolveSibling(file.getFileName() + ".json");
                        // profiles.json holds all profiles and must not be overwritten by an export.
                        if (file.equals(directory.resolve("profiles.json").normalize())) {
                            throw new IOException("Choose another filename; profiles.json stores all profiles");
                        }
                        // Confirm overwriting when the extension was appended after the dialog closed.
                        if (!append || !Files.exists(file) || TinyFileDialogs.tinyfd_messageBox(
                                "Replace profile export?", "Replace " + file.getFileName() + "?",
                                "yesno", "question", 0) == 1) {
                            // Writes when the name already ended in .json, when the appended name
                            // is free, or when the user answers yes; if they answer no, nothing is
                            // written and the message stays "Cancelled".
                            ProfileTransfer.write(file, export);
                            message = "Profile exported";
                        }
                    }
                }
            } catch (Exception | LinkageError error) {
                // LinkageError is caught too, so a failure to link the native dialog library is
                // reported as a message instead of ending the task silently.
                PixoClient.LOG.warn("Profile transfer failed", error);
                message = error instanceof IOException ? error.getMessage() : "Could not open profile dialog";
            }
            // Copied into final locals so the lambda posted to the client thread can capture them.
            ProfileTransfer.Document result = document;
            String feedback = message;
            minecraft.execute(() -> {
                // The flag is cleared before the callbacks run, so either callback can open a new
                // dialog right away.
                busy = false;
                if (result != null) imported.accept(result);
                else status.accept(feedback);
            });
        });
    }

    private static final class Worker {
        /**
         * A daemon thread, so it never keeps the game process alive; the holder class means the
         * executor is created only when the first dialog is requested.
         */
        static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Velredex profile dialogs");
            thread.setDaemon(true);
            return thread;
        });
    }
}
