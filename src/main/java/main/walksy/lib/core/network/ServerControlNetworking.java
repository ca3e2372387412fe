package main.walksy.lib.core.network;

/**
 * The channel a server uses to turn off the features in {@link ServerOptOuts}, and the state of
 * the current server session.
 */
public final class ServerControlNetworking {

    private final ServerOptOuts optOuts;

    public ServerControlNetworking(ServerOptOuts optOuts) {
        this.optOuts = optOuts;
    }

    /** Starts listening for the server's messages. */
    public void register() {
        throw new UnsupportedOperationException("TODO");
    }

    public void tick() {
        throw new UnsupportedOperationException("TODO");
    }

    public void onJoinedServer() {
        throw new UnsupportedOperationException("TODO");
    }

    public void onLeftServer() {
        throw new UnsupportedOperationException("TODO");
    }
}
