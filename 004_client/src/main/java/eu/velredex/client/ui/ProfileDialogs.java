/*
 * Runs a native file picker off the client thread to import or export a profile as JSON, then
 * hands the outcome back on the client thread. choose works in import mode when export is null and
 * in export mode otherwise. The busy flag is set before the work is queued and cleared only in the
 * callback posted through mc.execute, so a second call during an open dialog just reports a
 * status. Worker owns one daemon thread, so dialogs run one at a time and never keep the JVM
 * alive.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonObject;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ProfileTransfer;
import eu.velredex.fabric.NativeDialogs;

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

/** Opens native profile import/export dialogs on a worker thread and reports back on the client thread. */
final class ProfileDialogs {

    /**
     * Written in choose and in the callback that choose posts with mc.execute.
     */
    private static boolean busy;

    private ProfileDialogs() {}

    static void choose(String name, JsonObject export, Consumer<ProfileTransfer.Document> imported, Consumer<String> status) {
        if (busy) {
            status.accept("A profile dialog is already open");
            return;
        }
        busy = true;
        Minecraft mc = Minecraft.getInstance();
        // The dialogs start in this folder, and it is also used below to refuse profiles.json as
        // an export target.
        Path directory = mc.gameDirectory.toPath().resolve("config/velredex-test").toAbsolutePath();
        status.accept(export == null ? "Choose a profile to import..." : "Choose where to export...");
        Worker.IO.execute(() -> {
            ProfileTransfer.Document document = null;
            String message = "Cancelled";
            // The filter pattern is allocated on this LWJGL stack frame and freed when the try
            // block ends, so both dialog calls must stay inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filter = stack.pointers(stack.UTF8("*.json"));
                String path = export == null
                        ? NativeDialogs.open("Import Velredex profile", directory + "/", filter, "Velredex profile (*.json)", false)
                        : NativeDialogs.save(
                                "Export Velredex profile", directory.resolve(name + ".json").toString(), filter, "Velredex profile (*.json)");
                if (path != null) {
                    Path file = Path.of(path).toAbsolutePath().normalize();
                    if (export == null) {
                        document = ProfileTransfer.read(file);
                        message = "Profile imported";
                    } else {
                        // A name without a .json ending (compared case-insensitively) gets one
                        // appended: "pvp" becomes "pvp.json", while "PVP.JSON" is kept as typed.
                        boolean append = !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
                        if (append) file = file.resolveSibling(file.getFileName() + ".json");
                        if (file.equals(directory.resolve("profiles.json").normalize())) {
                            throw new IOException("Choose another filename; profiles.json stores all profiles");
                        }
                        // Asks before replacing only when .json was appended here and that file
                        // already exists; a name that already ended in .json is written without a
                        // prompt.
                        if (!append || !Files.exists(file)
                                || NativeDialogs.confirm("Replace profile export?", "Replace " + file.getFileName() + "?", "yesno", "question", false)) {
                            ProfileTransfer.write(file, export);
                            message = "Profile exported";
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                PixoClient.LOG.warn("Profile transfer failed", e);
                // IOException messages, including the profiles.json refusal above, are shown to
                // the user; any other failure gets a generic text.
                message = e instanceof IOException ? e.getMessage() : "Could not open profile dialog";
            }
            ProfileTransfer.Document result = document;
            String feedback = message;
            mc.execute(() -> {
                busy = false;
                // A successful import hands over the document; otherwise status gets "Profile
                // exported", the failure text, or "Cancelled" when no path came back or the
                // replace prompt was declined.
                if (result != null) imported.accept(result);
                else status.accept(feedback);
            });
        });
    }

    private static final class Worker {
        /**
         * One thread, so dialog requests queue behind each other.
         */
        static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Velredex profile dialogs");
            thread.setDaemon(true);
            return thread;
        });
    }
}
