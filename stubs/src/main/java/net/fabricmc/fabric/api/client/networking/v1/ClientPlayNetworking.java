// Stand-in for Fabric API's client play networking (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking):
// global receivers, and the delivery the host runner calls for a server payload.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Receives every payload of {@code type}; false when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * The host's side: decodes {@code buffer} with the codec registered for {@code channel} and
     * hands the payload to its receiver on the calling (client) thread; false when nothing
     * receives that channel.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(Identifier channel, FriendlyByteBuf buffer) {
        StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.playS2C().codec(channel);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (codec == null || handler == null) return false;
        handler.receive(codec.decode(buffer), new Context() {
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver is told besides the payload; this project reads none of it. */
    public interface Context {
    }
}
