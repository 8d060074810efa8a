// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.natives;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

/** Makes Opus coders from the native library; the stand-in ships no native Opus library. */
public final class OpusManager {
    /**
     * This always throws in the stub, while Simple Voice Chat's OpusManager returns a working
     * coder.
     */
    public static OpusEncoder createEncoder(int mode) { throw new UnsupportedOperationException("Opus natives are not available"); }
    public static OpusDecoder createDecoder() { throw new UnsupportedOperationException("Opus natives are not available"); }
    private OpusManager() {}
}
