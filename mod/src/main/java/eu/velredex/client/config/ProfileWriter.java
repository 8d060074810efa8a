package eu.velredex.client.config;

import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Writes profiles off the render thread. The snapshot is taken on the caller's thread; saves that wait
 * together write only the newest one, and each future completes once a snapshot at least as new is on disk.
 */
public final class ProfileWriter {
    private final ClientConfig config;
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velredex profile writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * pending, waiting and closed are only accessed while holding this object's lock.
     */
    private JsonElement pending;
    private CompletableFuture<Void> waiting;
    private boolean closed;

    public ProfileWriter(ClientConfig config) { this.config = config; }

    public synchronized CompletableFuture<Void> save() {
        // After close() no more writes are queued, because the executor is already shut down.
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Profiles are already saved for shutdown"));
        return queue(config.snapshot());
    }

    /** Writes the current state one last time, even if save() was never called, after the writes already accepted. */
    public void close() {
        CompletableFuture<Void> done;
        synchronized (this) {
            if (closed || config == null) return;
            closed = true;
            // Queued under the lock before shutdown(). It either joins a task already queued or
            // submits one that shutdown() still lets run.
            done = queue(config.snapshot());
        }
        // Called outside the lock, so the writer thread can take the snapshot while close() waits.
        io.shutdown();
        try {
            // Waits at most 10 seconds. A failed write is rethrown with its cause.
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Could not write profiles", e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("Profiles were not written in time", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while writing profiles", e);
        }
    }

    private CompletableFuture<Void> queue(JsonElement snapshot) {
        // An older snapshot not yet written is replaced, and its callers share this future.
        pending = snapshot;
        // A task is submitted only when none is waiting, so saves that pile up trigger a single
        // write.
        if (waiting == null) {
            waiting = new CompletableFuture<>();
            io.execute(this::write);
        }
        return waiting;
    }

    private void write() {
        JsonElement snapshot;
        CompletableFuture<Void> done;
        synchronized (this) {
            snapshot = pending;
            done = waiting;
            pending = null;
            // Cleared under the lock, so a save during the disk write gets a new future and a task
            // that runs after this one.
            waiting = null;
        }
        try {
            config.writeSnapshot(snapshot);
            done.complete(null);
        } catch (Throwable error) {
            done.completeExceptionally(error);
        }
    }
}
