// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** The voice client while in a world on a voice chat server: its connection and microphone. */
public class ClientVoicechat {
    private ClientVoicechatConnection connection;
    private MicThread micThread;

    public ClientVoicechatConnection getConnection() { return connection; }
    public MicThread getMicThread() { return micThread; }
    public void startMicThread(ClientVoicechatConnection connection) {
        if (micThread != null) micThread.close();
        micThread = new MicThread(this, connection, error -> micThread = null);
        micThread.start();
    }
}
