package main.walksy.lib.core.platform;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.jetbrains.annotations.Nullable;

/**
 * The game client's screen, thread, window and connection, in one place.
 */
public final class WLClient {

    private WLClient() {
    }

    /** The open screen, or null in game. */
    @Nullable
    public static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Shows {@code screen}; null returns to the game. */
    public static void setScreen(@Nullable Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    /** Runs {@code task} later on the client thread, even when called from it. */
    public static void schedule(Runnable task) {
        Minecraft.getInstance().schedule(task);
    }

    /** Opens {@code uri} in the system's browser. */
    public static void openUri(String uri) {
        Util.getPlatform().openUri(uri);
    }

    /** The monitor's refresh rate, in Hz. */
    public static int refreshRate() {
        return Minecraft.getInstance().getWindow().getRefreshRate();
    }

    /** The names of the players on the current server; empty when not connected. */
    public static List<String> onlinePlayerNames() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return List.of();
        return connection.getOnlinePlayers().stream()
                .map(player -> player.getProfile().name())
                .toList();
    }
}
