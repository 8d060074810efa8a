// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

/** Opens sound files from the game's assets on the class path. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            InputStream input = SoundBufferLibrary.class.getClassLoader().getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
            try {
                if (input == null) throw new FileNotFoundException(id.toString());
                return new JOrbisAudioStream(input);
            } catch (IOException e) { throw new UncheckedIOException(e); }
        });
    }
}
