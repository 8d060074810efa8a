// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Volume per player (1 is normal, 0 muted), kept in a properties file with a comment per entry. */
public class PlayerVolumeConfig {
    private final Path file;
    private final Map<UUID, Double> volumes = new HashMap<>();
    private final Map<UUID, String> comments = new HashMap<>();

    public PlayerVolumeConfig(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(in); } catch (IOException e) { return; }
        for (String key : p.stringPropertyNames()) try { volumes.put(UUID.fromString(key), Double.parseDouble(p.getProperty(key))); } catch (IllegalArgumentException ignored) {}
    }

    public synchronized double getVolume(UUID id) { return volumes.getOrDefault(id, 1D); }
    public synchronized void setVolume(UUID id, double volume, String... comment) { volumes.put(id, volume); if (comment.length > 0) comments.put(id, String.join(" ", comment)); }

    public synchronized void save() {
        StringBuilder out = new StringBuilder();
        volumes.forEach((id, volume) -> { if (comments.containsKey(id)) out.append("# ").append(comments.get(id)).append('\n'); out.append(id).append('=').append(volume).append('\n'); });
        try { Files.createDirectories(file.toAbsolutePath().getParent()); try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { w.write(out.toString()); } }
        catch (IOException e) { System.err.println("Couldn't save voice chat volumes: " + e); }
    }
}
