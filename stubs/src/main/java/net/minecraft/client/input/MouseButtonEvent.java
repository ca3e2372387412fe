// Stand-in for the game's mouse button event (net.minecraft.client.input.MouseButtonEvent): only what this project calls.
package net.minecraft.client.input;

/** A press or release of {@code button} (0 left, 1 right, 2 middle) at GUI coordinates. */
public record MouseButtonEvent(double x, double y, int button) {
}
