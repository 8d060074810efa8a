// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.config;

public class ServerConfig {
    /** The Opus application mode a server asks voice to be coded with. */
    public enum Codec {
        VOIP(2048);
        private final int mode;
        Codec(int mode) { this.mode = mode; }
        public int getMode() { return mode; }
    }
}
