// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] opus);
    void close();
}
