// Stand-in for the game's bitmap font (net.minecraft.client.gui.Font): the project only passes it on.
package net.minecraft.client.gui;

public final class Font {
}
