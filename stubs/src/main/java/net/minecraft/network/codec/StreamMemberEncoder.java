// Stand-in for the game's member-style stream encoder (net.minecraft.network.codec.StreamMemberEncoder).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
