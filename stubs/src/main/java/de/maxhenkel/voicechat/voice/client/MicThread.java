// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

import java.util.function.Consumer;

/** Records the microphone. The stand-in has no audio capture, so the thread reports that at once and ends closed. */
public class MicThread extends Thread {
    private final Consumer<Exception> onError;
    private volatile boolean closed;

    public MicThread(ClientVoicechat client, ClientVoicechatConnection connection, Consumer<Exception> onError) {
        super("Voice chat microphone");
        setDaemon(true);
        this.onError = onError;
    }

    @Override public void run() {
        closed = true;
        if (onError != null) onError.accept(new IllegalStateException("No microphone available"));
    }

    /** Hands one recorded frame on to the voice chat server; with no capture here, no frame is recorded. */
    private void sendAudioPacket(short[] audio, boolean whispering) {}

    public boolean isClosed() { return closed; }
    public void close() { closed = true; interrupt(); }
}
