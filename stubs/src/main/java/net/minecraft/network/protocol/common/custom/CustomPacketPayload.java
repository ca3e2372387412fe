// Stand-in for the game's custom payload (net.minecraft.network.protocol.common.custom.CustomPacketPayload): only what this project calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.Identifier;

/** A payload on a mod's own channel, named by its {@link Type}. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** A codec from a payload's own write method and its reading constructor. */
    static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, T value) {
                encoder.encode(value, buffer);
            }
        };
    }

    /** The channel a payload travels on. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
