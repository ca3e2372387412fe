// Stand-in for the game's sprite image data (net.minecraft.client.renderer.texture.SpriteContents): the sprite's
// name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name) {
}
