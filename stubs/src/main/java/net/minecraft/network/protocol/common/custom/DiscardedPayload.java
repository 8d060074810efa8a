// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A payload on a channel nobody registered: its bytes are skipped. */
public record DiscardedPayload(Identifier id) implements CustomPacketPayload {
    @Override public Type<DiscardedPayload> type() { return new Type<>(id); }

    /** Reads up to max bytes and drops them. */
    public static <B extends FriendlyByteBuf> StreamCodec<B, DiscardedPayload> codec(Identifier id, int max) {
        return new StreamCodec<>() {
            @Override public DiscardedPayload decode(B buffer) {
                int size = buffer.readableBytes();
                if (size > max) throw new IllegalArgumentException("Payload may not be larger than " + max + " bytes");
                buffer.readCharSequence(size, java.nio.charset.StandardCharsets.ISO_8859_1);
                return new DiscardedPayload(id);
            }
            @Override public void encode(B buffer, DiscardedPayload payload) {}
        };
    }
}
