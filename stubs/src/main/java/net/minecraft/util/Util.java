// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
    private static final Logger LOG = LoggerFactory.getLogger("Util");
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService IO = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker-" + WORKERS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private Util() {}

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService nonCriticalIoPool() { return IO; }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    /** The desktop the game runs on. Opening is only logged here: no browser or file viewer is started. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) { LOG.info("Open URI {}", uri); }
        public void openFile(File file) { LOG.info("Open file {}", file.getAbsolutePath()); }
        public void openPath(Path path) { LOG.info("Open path {}", path.toAbsolutePath()); }
    }
}
