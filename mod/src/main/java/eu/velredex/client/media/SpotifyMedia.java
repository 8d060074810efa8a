/*
 * Runs the helper from tick: a job on the IO thread copies the bundled PowerShell script into the
 * game directory and starts it. The job reads one JSON object per line into snapshot and
 * MediaArtwork, while command writes JSON requests to the helper's stdin. Every run carries a
 * generation token, and close or a newer run bumps generation so older runs stop publishing. A
 * failed run resets shared state and schedules a retry 30 seconds later.
 */
package eu.velredex.client.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Owns the optional Windows Spotify bridge. The helper process is read on a
 * background daemon thread, and Minecraft reads only the immutable snapshot
 * stored in a volatile field.
 */
public final class SpotifyMedia {
	/**
	 * A single thread means queued runs execute one at a time. The daemon flag keeps it from
	 * holding the JVM open.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Velredex Spotify media");
		thread.setDaemon(true);
		return thread;
	});
	private static volatile MediaSnapshot snapshot = MediaSnapshot.empty("Open Spotify on Windows");
	private static volatile Process process;
	private static volatile BufferedWriter input;
	/**
	 * Each run captures this value. A mismatch means the run was superseded and must not touch
	 * shared state.
	 */
	private static volatile long generation;
	private static volatile long lastCommand;
	private static volatile boolean running;
	private static volatile long retryAt;

	public static MediaSnapshot snapshot() {
		return snapshot;
	}

	public static void tick() {
		if (!PixoClient.on("spotify")) {
			if (running) close();
			return;
		}
		// retryAt holds off restarts after a failure. running stops a second run from being
		// queued.
		if (running || System.nanoTime() < retryAt) return;
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
			snapshot = MediaSnapshot.empty("Spotify requires Windows 10 or 11");
			// Later ticks on this platform return early, since no nanoTime reaches Long.MAX_VALUE.
			retryAt = Long.MAX_VALUE;
			return;
		}
		running = true;
		// running is set before submitting, so ticks during startup do not queue duplicates.
		long token = ++generation;
		Path directory = Minecraft.getInstance().gameDirectory.toPath();
		IO.execute(() -> run(token, directory));
	}

	private static void run(long token, Path directory) {
		Process child = null;
		try {
			Path helper = directory.resolve("config/velredex-test/media/spotify-session.ps1");
			// The script is rewritten on every run from the bundled resource.
			Files.createDirectories(helper.getParent());
			try (InputStream resource = SpotifyMedia.class.getResourceAsStream("/assets/velredex/media/spotify-session.ps1")) {
				if (resource == null) throw new IOException("Missing media helper");
				Files.write(helper, resource.readAllBytes());
			}
			// Bails out if close ran while the script was being copied.
			if (token != generation) return;
			String windows = System.getenv("SystemRoot");
			if (windows == null) throw new IOException("Missing Windows directory");
			child = new ProcessBuilder(
				Path.of(windows, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString(),
				"-NoLogo", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
				"-ExecutionPolicy", "Bypass", "-File", helper.toAbsolutePath().toString()
			).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Locked with close and command, so process and input are published only for the
			// current run. Otherwise the new child is destroyed.
			synchronized (SpotifyMedia.class) {
				if (token != generation) {
					child.destroy();
					return;
				}
				process = child;
				input = new BufferedWriter(new OutputStreamWriter(child.getOutputStream(), StandardCharsets.UTF_8));
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				// Stops when superseded or when the helper's output ends. close destroys the
				// child, which ends the stream.
				while (token == generation && (line = reader.readLine()) != null) {
					// Lines longer than this are skipped without parsing.
					if (line.length() > 120_000) continue;
					try {
						JsonObject json = JsonParser.parseString(line).getAsJsonObject();
						// Lines whose message contains "could not apply" do not replace the
						// current snapshot.
						if (json.has("message") && json.get("message").getAsString().contains("could not apply")) continue;
						MediaSnapshot value = MediaSnapshot.parse(json);
						if (token == generation) {
							snapshot = value;
							// The cover is cleared when the session is inactive or sends no
							// artwork.
							MediaArtwork.update(value.active() && json.has("artwork") ? json.get("artwork").getAsString() : "");
						}
					} catch (RuntimeException ignored) {}
				}
			}
		} catch (IOException e) {
			if (token == generation) PixoClient.LOG.debug("Spotify media unavailable: {}", e.getMessage());
		} finally {
			// Only the current run resets shared state and sets the 30 s retry. A superseded run
			// leaves what close already set.
			if (child != null) child.destroy();
			synchronized (SpotifyMedia.class) {
				if (token == generation) {
					input = null;
					process = null;
					running = false;
					snapshot = MediaSnapshot.empty("Spotify media unavailable");
					retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
				}
			}
		}
	}

	/**
	 * Synchronized so input is not swapped mid-write. Commands need a supported operation and a
	 * live writer, and are limited to one per 250 ms. lastCommand moves only after a successful
	 * flush.
	 */
	public static synchronized boolean command(String operation) {
		MediaSnapshot current = snapshot;
		long now = System.nanoTime();
		if (!PixoClient.on("spotify") || !current.supports(operation) || input == null
			|| now - lastCommand < TimeUnit.MILLISECONDS.toNanos(250)) return false;
		JsonObject request = new JsonObject();
		request.addProperty("command", operation);
		request.addProperty("source", current.source());
		try {
			input.write(request.toString());
			input.newLine();
			input.flush();
			lastCommand = now;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized void close() {
		// Bumping generation first makes the reader thread discard any line it is still
		// processing.
		generation++;
		MediaArtwork.update("");
		running = false;
		// Resetting retryAt lets the next enabled tick start immediately.
		retryAt = 0L;
		input = null;
		Process child = process;
		process = null;
		if (child != null) child.destroy();
		snapshot = MediaSnapshot.empty("Open Spotify on Windows");
	}

	private SpotifyMedia() {}
}
