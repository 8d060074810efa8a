// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** The player's own voice state; without a voice chat server it stays disconnected. */
public class ClientPlayerStateManager {
    private boolean muted;
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isDisconnected() { return ClientManager.getClient() == null || ClientManager.getClient().getConnection() == null || !ClientManager.getClient().getConnection().isConnected(); }
    public boolean canEnable() { return !isDisconnected(); }
}
