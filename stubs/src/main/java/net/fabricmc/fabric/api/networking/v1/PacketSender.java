// Stand-in for Fabric API's packet sender (net.fabricmc.fabric.api.networking.v1.PacketSender): the project only receives it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
