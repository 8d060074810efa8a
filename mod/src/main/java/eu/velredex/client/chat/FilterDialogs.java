/*
 * Lets the player pick a file in a native dialog to import chat filters from or export them to,
 * keeping the blocking dialog off the client thread. choose encodes the export on the calling
 * thread, then hands dialog, file access and error handling to one daemon worker thread that uses
 * FilterTransfer. The outcome is posted back with Minecraft's execute, so status and imported
 * callbacks run on the client thread. A static busy flag allows one dialog at a time until that
 * hand-back clears it.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Native desktop file dialogs without freezing the Minecraft client thread. */
final class FilterDialogs {
    /**
     * Set when a dialog starts and cleared only in the task posted back to the client, so a
     * request in between gets a status message and returns.
     */
    private static boolean busy;
    private FilterDialogs() {}

    /**
     * Holder class, so the worker thread is created on first use; as a daemon it does not keep the
     * game from exiting.
     */
    private static final class Worker {
        static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Velredex filter files");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * A null export means import, otherwise the list is written out; status always gets feedback,
     * while imported only receives a list that was read.
     */
    static void choose(List<ChatLayout.Filter> export, Consumer<List<ChatLayout.Filter>> imported,
            Consumer<String> status) {
        if (busy) {
            status.accept("A filter dialog is already open");
            return;
        }
        busy = true;
        String data = export == null ? null : FilterTransfer.encode(export);
        Minecraft mc = Minecraft.getInstance();
        // Default folder for both dialogs and the base of the profiles.json check below;
        // normalized so that equality test compares like paths.
        Path dir = mc.gameDirectory.toPath().resolve("config/velredex-test").toAbsolutePath().normalize();
        status.accept(export == null ? "Choose filters to import..." : "Choose where to export...");
        Worker.IO.execute(() -> {
            List<ChatLayout.Filter> result = null;
            String feedback = "Cancelled";
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.pointers(stack.UTF8("*.json"));
                String path = data == null
                        ? TinyFileDialogs.tinyfd_openFileDialog("Import Velredex chat filters", dir + "/",
                        patterns, "Velredex filters (*.json)", false)
                        : TinyFileDialogs.tinyfd_saveFileDialog("Export Velredex chat filters",
                        dir.resolve("chat-filters.json").toString(), patterns, "Velredex filters (*.json)");
                if (path != null) {
                    Path file = Path.of(path).toAbsolutePath().normalize();
                    if (data == null) {
                        result = FilterTransfer.read(file);
                        feedback = "Filters imported";
                    } else {
                        // A name without a .json suffix in any case gets one added, so "filters"
                        // becomes "filters.json".
                        boolean append = !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
                        if (append) file = file.resolveSibling(file.getFileName() + ".json");
                        if (file.equals(dir.resolve("profiles.json")))
                            throw new IOException("Choose another file; profiles.json stores your profiles");
                        // The extended name is not the path the dialog returned, so an existing
                        // file there is replaced only after an explicit yes (return value 1).
                        if (append && Files.exists(file) && TinyFileDialogs.tinyfd_messageBox(
                                "Replace filter export?", "Replace " + file.getFileName() + "?",
                                "yesno", "question", 0) != 1) {
                            // Leave feedback as Cancelled.
                        } else {
                            FilterTransfer.write(file, data);
                            feedback = "Filters exported";
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                PixoClient.LOG.warn("Chat filter transfer failed", e);
                // IOException messages, such as the profiles.json guard or FilterTransfer's size
                // and format errors, are shown as they are; other failures get a generic message.
                feedback = e instanceof IOException ? e.getMessage() : "Could not open filter dialog";
            }
            List<ChatLayout.Filter> values = result;
            String message = feedback;
            mc.execute(() -> {
                busy = false;
                status.accept(message);
                if (values != null) imported.accept(values);
            });
        });
    }
}
