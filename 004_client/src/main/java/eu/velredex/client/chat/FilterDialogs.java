/*
 * Runs a native open or save dialog for chat filter JSON files on a background thread, then reads
 * or writes the filters and reports back on the client thread. A null export list selects import
 * mode; otherwise the list is encoded up front and written to the chosen file. The busy flag is
 * set before the worker starts and cleared in the mc.execute callback, so only one dialog can be
 * pending at a time.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.fabric.NativeDialogs;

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

final class FilterDialogs {
  private static boolean busy;

  static void choose(List<ChatLayout.Filter> export, Consumer<List<ChatLayout.Filter>> imported,
      Consumer<String> status) {
    if (busy) { status.accept("A filter dialog is already open"); return; }
    busy = true;
    String data = export == null ? null : FilterTransfer.encode(export);
    Minecraft mc = Minecraft.getInstance();
    // Dialogs open in this folder, and exports are refused if they resolve to its profiles.json.
    Path dir = mc.gameDirectory.toPath().resolve("config/velredex-test").toAbsolutePath().normalize();
    status.accept(export == null ? "Choose filters to import..." : "Choose where to export...");
    Worker.IO.execute(() -> {
      List<ChatLayout.Filter> result = null;
      String feedback = "Cancelled";
      // The stack frame holds the native filter pattern string and is popped when the try block
      // ends.
      try (MemoryStack stack = MemoryStack.stackPush()) {
        PointerBuffer patterns = stack.pointers(stack.UTF8("*.json"));
        String path = data == null
            ? NativeDialogs.open("Import Velredex chat filters", dir + "/", patterns, "Velredex filters (*.json)", false)
            : NativeDialogs.save("Export Velredex chat filters", dir.resolve("chat-filters.json").toString(),
                patterns, "Velredex filters (*.json)");
        if (path != null) {
          Path file = Path.of(path).toAbsolutePath().normalize();
          if (data == null) {
            result = FilterTransfer.read(file);
            feedback = "Filters imported";
          } else {
            boolean extensionPresent = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
            // For example, a chosen name of filters becomes filters.json.
            if (!extensionPresent) file = file.resolveSibling(file.getFileName() + ".json");
            if (file.equals(dir.resolve("profiles.json")))
              throw new IOException("Choose another file; profiles.json stores your profiles");
            // Only a name changed by appending ".json" needs its own overwrite confirmation.
            if (extensionPresent || !Files.exists(file)
                || NativeDialogs.confirm("Replace filter export?",
                    "Replace " + file.getFileName() + "?", "yesno", "question", false)) {
              // If the replace prompt is declined, nothing is written and feedback stays
              // "Cancelled".
              FilterTransfer.write(file, data);
              feedback = "Filters exported";
            }
          }
        }
      } catch (Exception | LinkageError exception) {
        PixoClient.LOG.warn("Chat filter transfer failed", exception);
        // IOException messages, including the profiles.json refusal, are shown to the user;
        // anything else gets a generic line.
        feedback = exception instanceof IOException ? exception.getMessage() : "Could not open filter dialog";
      }
      // Copies into effectively final locals so the client-thread lambda can capture them.
      List<ChatLayout.Filter> values = result;
      String message = feedback;
      mc.execute(() -> {
        busy = false;
        status.accept(message);
        if (values != null) imported.accept(values);
      });
    });
  }

  private FilterDialogs() {}

  /** Single daemon worker thread, created lazily on first use. */
  private static final class Worker {
    static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Velredex filter files");
      // A daemon thread does not keep the JVM alive if a dialog is still open at exit.
      thread.setDaemon(true);
      return thread;
    });
  }
}
