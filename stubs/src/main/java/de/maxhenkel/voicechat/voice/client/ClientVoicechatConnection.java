// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** The connection to a voice chat server. */
public class ClientVoicechatConnection {
    private boolean connected;
    public boolean isConnected() { return connected; }
}
