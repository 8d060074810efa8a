/*
 * Downloads an asset into a partial file, resuming from the file's current length with an HTTP
 * Range request. The response must be either a 206 whose Content-Range matches the expected span
 * exactly, or a 200, which restarts the file. A watchdog on the caller's timer closes the stream
 * when no bytes arrive for over 20 seconds. The call returns normally only when the file reaches
 * exactly the declared size; a short body throws EOFException and keeps the bytes so a later call
 * can resume.
 */
package eu.velredex.client.cosmetics;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class AssetTransfer {
    public static void download(HttpClient http, URI uri, Path partial, long size, ScheduledExecutorService timer)
            throws Exception {
        // A file longer than the declared size cannot be resumed, so it is deleted. A file of
        // exactly that size counts as complete and no request is made.
        long offset = Files.exists(partial) ? Files.size(partial) : 0;
        if (offset > size) {
            Files.delete(partial);
            offset = 0;
        }
        if (offset == size) {
            return;
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30));
        if (offset > 0) {
            request.header("Range", "bytes=" + offset + "-");
        }
        HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() == 206) {
                // For example, resuming at 1000 of a 5000-byte asset expects bytes 1000-4999/5000.
                String expected = "bytes " + offset + "-" + (size - 1) + "/" + size;
                if (!response.headers().firstValue("Content-Range").orElse("").equals(expected)) {
                    throw new IOException("Invalid resume range");
                }
            } else if (response.statusCode() == 200) {
                // A 200 means the server ignored the range, so the file is truncated and written
                // from the start.
                offset = 0;
            } else {
                throw new IOException("CDN HTTP " + response.statusCode());
            }
            AtomicLong lastByte = new AtomicLong(System.nanoTime());
            // Checked every 5 seconds; closing the input stops a read that has stalled.
            ScheduledFuture<?> watchdog = timer.scheduleAtFixedRate(() -> {
                if (System.nanoTime() - lastByte.get() > 20_000_000_000L) {
                    try {
                        input.close(); // unblocks a read stalled for over 20 seconds
                    } catch (IOException ignored) {
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
            try (OutputStream output = Files.newOutputStream(partial,
                    StandardOpenOption.CREATE,
                    offset == 0 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)) {
                long count = offset;
                byte[] buffer = new byte[65_536];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    if (n == 0) {
                        continue;
                    }
                    lastByte.set(System.nanoTime());
                    count += n;
                    // Stops as soon as the body would go past the declared size.
                    if (count > size) {
                        throw new IOException("Asset exceeds declared size");
                    }
                    output.write(buffer, 0, n);
                }
                if (count != size) {
                    throw new EOFException("Partial cosmetic download; will resume");
                }
            } finally {
                // The watchdog is cancelled on every exit path.
                watchdog.cancel(false);
            }
        }
    }

    private AssetTransfer() {
    }
}
