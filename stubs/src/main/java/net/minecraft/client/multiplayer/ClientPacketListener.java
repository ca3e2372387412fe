// Stand-in for the game's server connection (net.minecraft.client.multiplayer.ClientPacketListener): only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    /** The players the server lists as online. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }
}
