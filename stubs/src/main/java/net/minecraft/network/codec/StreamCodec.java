// Stand-in for the game's stream codec (net.minecraft.network.codec.StreamCodec): a decoder and an encoder for one type.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    void encode(B buffer, V value);
}
