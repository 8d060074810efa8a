// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.voice.client;

/** Holds the voice client; the stand-in is never on a voice chat server, so there is none. */
public final class ClientManager {
    private static final ClientPlayerStateManager PLAYER_STATE_MANAGER = new ClientPlayerStateManager();
    /**
     * This is never assigned, so it is always null; Simple Voice Chat holds a client here while on
     * a voice chat server.
     */
    private static ClientVoicechat client;

    public static ClientVoicechat getClient() { return client; }
    public static ClientPlayerStateManager getPlayerStateManager() { return PLAYER_STATE_MANAGER; }
    private ClientManager() {}
}
