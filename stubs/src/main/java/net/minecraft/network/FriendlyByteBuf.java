// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.util.UUID;

/** The bytes of one packet, read and written through Netty's buffer. */
public class FriendlyByteBuf {
    /**
     * This stub only wraps a Netty buffer and passes on these few calls, unlike Minecraft's
     * FriendlyByteBuf, which is itself a ByteBuf and offers all of its methods.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public boolean readBoolean() { return source.readBoolean(); }
    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }
    public CharSequence readCharSequence(int length, Charset charset) { return source.readCharSequence(length, charset); }

    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public FriendlyByteBuf writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); return this; }
    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
}
