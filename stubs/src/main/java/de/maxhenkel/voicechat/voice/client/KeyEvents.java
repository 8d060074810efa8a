// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** The voice chat keys; they only act while connected. */
public class KeyEvents {
    public boolean checkConnected() { return !ClientManager.getPlayerStateManager().isDisconnected(); }
}
