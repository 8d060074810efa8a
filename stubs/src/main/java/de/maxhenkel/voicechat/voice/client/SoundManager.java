// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** The voice audio output device. */
public class SoundManager {
    private volatile boolean closed;
    public static SoundManager create() { return new SoundManager(); }
    public boolean isClosed() { return closed; }
    public void close() { closed = true; }
}
