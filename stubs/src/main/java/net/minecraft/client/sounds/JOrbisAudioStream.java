// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** An Ogg Vorbis stream; the constructor checks the Ogg page header. No audio is decoded here. */
public class JOrbisAudioStream implements AudioStream {
    private static final byte[] CAPTURE = {'O', 'g', 'g', 'S'};
    private final InputStream input;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        if (!Arrays.equals(input.readNBytes(CAPTURE.length), CAPTURE)) { input.close(); throw new IOException("Not an Ogg stream"); }
    }

    @Override public void close() throws IOException { input.close(); }
}
