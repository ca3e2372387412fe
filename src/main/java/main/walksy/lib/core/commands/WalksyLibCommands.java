package main.walksy.lib.core.commands;

import com.mojang.brigadier.Command;

import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.platform.WLClient;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

/**
 * The library's client commands: {@code /walksylib} opens the panel.
 */
public final class WalksyLibCommands {

    private WalksyLibCommands() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("walksylib").executes(context -> {
                    // Scheduled, so the panel opens after the chat screen that ran the command closes.
                    WLClient.schedule(() -> WLClient.setScreen(new WalksyLibPanelScreen(WLClient.screen(), "WalksyLib")));
                    return Command.SINGLE_SUCCESS;
                })));
    }
}
