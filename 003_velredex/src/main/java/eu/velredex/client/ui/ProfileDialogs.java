/*
 * Shows a native open or save dialog for profile JSON on one background thread and reports back
 * through callbacks. choose returns at once after setting busy and posting a prompt to status. The
 * worker then runs the dialog and reads or writes through ProfileTransfer. It posts a single
 * result back via mc.execute, which clears busy and calls either imported or status.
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

import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Runs blocking TinyFileDialogs work off the render thread. Only one import
 * or export dialog is open at a time.
 */
final class ProfileDialogs {
    /**
     * Set in choose and cleared only in the callback the worker posts back; a call in between gets
     * a status message instead of a second dialog.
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
        class_310 mc = class_310.method_1551();
        // Dialogs start in config/velredex-test under field_1697's path; the same directory is
        // used for the profiles.json check.
        Path directory = mc.field_1697.toPath().resolve("config/velredex-test").toAbsolutePath();
        status.accept(export == null ? "Choose a profile to import..." : "Choose where to export...");
        Worker.IO.execute(() -> {
            ProfileTransfer.Document document = null;
            String message = "Cancelled";
            // The "*.json" filter string lives on the LWJGL memory stack and is freed when the try
            // block exits, after the dialog has returned.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filter = stack.pointers(stack.UTF8("*.json"));
                String path = export == null
                        ? TinyFileDialogs.tinyfd_openFileDialog("Import Velredex profile",
                                directory + "/", filter, "Velredex profile (*.json)", false)
                        : TinyFileDialogs.tinyfd_saveFileDialog("Export Velredex profile",
                                directory.resolve(name + ".json").toString(), filter, "Velredex profile (*.json)");
                if (path != null) {
                    Path file = Path.of(path).toAbsolutePath().normalize();
                    if (export == null) {
                        document = ProfileTransfer.read(file);
                        message = "Profile imported";
                    } else {
                        // Export names without .json get it appended, so "mine" becomes
                        // "mine.json". Only these appended names, whose replacement the dialog
                        // never confirmed, prompt before overwriting an existing file.
                        boolean append = !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
                        if (append)
                            file = file.resolveSibling(file.getFileName() + ".json");
                        // Refusing profiles.json in that directory throws an IOException, and its
                        // message becomes the status.
                        if (file.equals(directory.resolve("profiles.json")))
                            throw new IOException("Choose another filename; profiles.json stores all profiles");
                        if (!append || !Files.exists(file)
                                || TinyFileDialogs.tinyfd_messageBox("Replace profile export?",
                                        "Replace " + file.getFileName() + "?",
                                        "yesno", "question", false)) {
                            ProfileTransfer.write(file, export);
                            message = "Profile exported";
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                // LinkageError is caught as well, so a failure to load the native dialog code
                // still posts a result and clears busy.
                PixoClient.LOG.warn("Profile transfer failed", e);
                message = e instanceof IOException ? e.getMessage() : "Could not open profile dialog";
            }
            // Effectively final copies for the posted lambda; a null document means the message is
            // shown instead.
            ProfileTransfer.Document result = document;
            String feedback = message;
            mc.execute(() -> {
                busy = false;
                if (result != null)
                    imported.accept(result);
                else
                    status.accept(feedback);
            });
        });
    }

    private static final class Worker {
        /**
         * A single daemon thread runs dialogs one after another and does not keep the JVM alive.
         */
        static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Velredex profile dialogs");
            thread.setDaemon(true);
            return thread;
        });
    }
}
