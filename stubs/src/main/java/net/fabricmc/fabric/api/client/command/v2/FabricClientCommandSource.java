// Stand-in for Fabric API's client command source (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource).
package net.fabricmc.fabric.api.client.command.v2;

/** Who runs a client command: the client itself. */
public interface FabricClientCommandSource {
}
