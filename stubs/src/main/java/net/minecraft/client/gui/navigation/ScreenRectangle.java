// Stand-in for the game's GUI rectangle (net.minecraft.client.gui.navigation.ScreenRectangle): only what this project calls.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
