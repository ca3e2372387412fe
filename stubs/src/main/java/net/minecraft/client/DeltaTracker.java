// Stand-in for the game's frame timing (net.minecraft.client.DeltaTracker): the project only passes it on.
package net.minecraft.client;

public final class DeltaTracker {
}
