package main.walksy.lib.core.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The channel a server uses to turn off the features in {@link ServerOptOuts}, and the state of
 * the current server session.
 *
 * <p>The server sends {@code {"optOuts": ["modid", ...]}} on {@code walksylib:server_control};
 * each message replaces the last. A message is applied on the first client tick inside a session,
 * so one that arrives before the join is announced still counts; leaving the server clears it.
 */
public final class ServerControlNetworking {

    private final ServerOptOuts optOuts;
    private boolean inSession;
    /** The newest message not applied yet. */
    private @Nullable List<String> pending;

    public ServerControlNetworking(ServerOptOuts optOuts) {
        this.optOuts = optOuts;
    }

    /** Starts listening for the server's messages. */
    public void register() {
        PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE, (payload, context) -> this.receive(payload.json()));
    }

    private void receive(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            List<String> ids = new ArrayList<>();
            JsonArray list = root.getAsJsonArray("optOuts");
            if (list != null) {
                for (JsonElement id : list) ids.add(id.getAsString());
            }
            this.pending = ids;
        } catch (RuntimeException e) {
            WalksyLib.getLogger().err("Ignored a malformed server control message: " + e.getMessage());
        }
    }

    public void tick() {
        if (this.inSession && this.pending != null) {
            this.optOuts.apply(this.pending);
            this.pending = null;
        }
    }

    public void onJoinedServer() {
        this.inSession = true;
    }

    public void onLeftServer() {
        this.inSession = false;
        this.pending = null;
        this.optOuts.clear();
    }

    /** One server control message: its JSON text. */
    private record Payload(String json) implements CustomPacketPayload {
        static final Type<Payload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("walksylib", "server_control"));
        static final StreamCodec<FriendlyByteBuf, Payload> CODEC =
                CustomPacketPayload.codec((payload, buffer) -> buffer.writeUtf(payload.json()), buffer -> new Payload(buffer.readUtf()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
